/*
 * Parses an optional JSON style object into display attributes, falling back to fixed defaults one
 * field at a time. The constructor calls resetDefaults first, then overwrites a field only when
 * its key is present and readable, so a null object keeps every default. Bold, italic, background
 * color and size always end up with a value. Text color, border color and border radius stay null
 * when absent or invalid, so callers must null-check those Integer getters.
 */
package com.evdedex.messaging.structuredcontent.model.elements.basic;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

public class ElementStyle {

    public enum ElementSize {
        small, medium, large
    }

    // minimum required params
    boolean isBold;
    boolean isItalic;
    int backgroundColor;
    ElementSize size;

    // optional params
    Integer textColor;
    Integer borderColor;
    Integer borderRadius;

    /**
     * @param style - the style JSON:
     *  bold: boolean - true | false,
     *  italic: boolean - true | false,
     *  color: String - color (optional),
     *  background-color: String - color,
     *  size: String - small | medium | large,
     *  border-color: String - color (optional),
     *  border-radius: int (optional)
     */
    public ElementStyle(JSONObject style)
    {
        resetDefaults();
        if(style!=null)
        {
            isBold = style.optBoolean("bold", false);
            isItalic = style.optBoolean("italic", false);

            try{
                // parseColor takes values such as "#FF0000". A missing key throws JSONException
                // and an unparsable color throws IllegalArgumentException, and both leave
                // textColor null.
                textColor = Color.parseColor(style.getString("color"));
            } catch (IllegalArgumentException | JSONException e){ }

            try{
                backgroundColor = Color.parseColor(style.getString("background-color"));
            } catch (IllegalArgumentException | JSONException e){
                backgroundColor = Color.WHITE;
            }

            try{
                borderColor = Color.parseColor(style.getString("border-color"));
            } catch (IllegalArgumentException | JSONException e){ }

            try{
                // A value that can't be read as an int leaves borderRadius null.
                borderRadius = style.getInt("border-radius");
            } catch (JSONException e){ }

            try{
                // Lowercasing lets "LARGE" match large. An unknown name such as "huge" falls back
                // to small.
                size = ElementSize.valueOf(style.getString("size").toLowerCase());
            } catch (IllegalArgumentException | JSONException e){
                size = ElementSize.small;
            }

        }
    }

    /**
     * textColor is not reset here. It starts null as an unassigned Integer field.
     */
    protected void resetDefaults()
    {
        isBold = false;
        isItalic = false;
        backgroundColor = Color.WHITE;
        borderColor = null;
        size = ElementSize.small;
        borderRadius = null;
    }

    public boolean isBold() {
        return isBold;
    }

    public boolean isItalic() {
        return isItalic;
    }

    public Integer getTextColor() {
        return textColor;
    }

    public ElementSize getSize() {
        return size;
    }

    public int getBackgroundColor(){
        return backgroundColor;
    }

    public Integer getBorderColor() {
        return borderColor;
    }

    public Integer getBorderRadius() {
        return borderRadius;
    }
}
