package com.dalribex.ui.common.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.betfair.sportsbook.R;

/**
 * The PIN input: an EditText that takes a fixed number of digits (the layout's android:maxLength,
 * four when unset) and can show an error by colour and a shake.
 */
public class PinView extends EditText {

    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
    private static final int DEFAULT_NUMBER_OF_DIGITS = 4;
    private static final long SHAKE_DURATION = 400;

    private final int numberOfDigits;
    private final ColorStateList defaultTextColors;

    public PinView(Context context) {
        this(context, null);
    }

    public PinView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public PinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The code constructor gets four digits, and inflation from a layout gets its
        // android:maxLength, which the filter below enforces.
        numberOfDigits = attrs == null ? DEFAULT_NUMBER_OF_DIGITS
                : attrs.getAttributeIntValue(ANDROID_NAMESPACE, "maxLength", DEFAULT_NUMBER_OF_DIGITS);
        // This replaces every other input filter, so the length filter is the only one.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(numberOfDigits)});
        // The colour state list is saved after super, so clearing the error restores the theme's
        // full state list and not a single colour.
        defaultTextColors = getTextColors();
    }

    /**
     * How many digits make a full PIN.
     */
    public int getNumberOfDigits() {
        return numberOfDigits;
    }

    /**
     * Leaves the error look and empties the input for a new entry.
     */
    public void clearError() {
        setTextColor(defaultTextColors);
        setBackgroundTintList(null);
        setText(null);
    }

    /**
     * Shows (or leaves) the error look; with clearInput the digits are removed at once, before
     * the input shakes, so the next entry starts empty.
     */
    public void setErrorAnimated(boolean error, boolean clearInput) {
        if (error) {
            final ColorStateList errorColor =
                    ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.pin_error_color));
            setTextColor(errorColor);
            setBackgroundTintList(errorColor);
        } else {
            setTextColor(defaultTextColors);
            setBackgroundTintList(null);
        }

        if (clearInput) {
            // The digits go before the shake starts, so the field shakes empty.
            setText(null);
        }

        if (error) {
            // The pixel offsets shrink from 24 to 16 to 8, alternating sides, and end at 0 over
            // 400 ms.
            ObjectAnimator.ofFloat(this, View.TRANSLATION_X, 0f, 24f, -24f, 16f, -16f, 8f, -8f, 0f)
                    .setDuration(SHAKE_DURATION)
                    .start();
        }
    }
}
