/*
 * A LinearLayout that clips its children to a rounded rectangle and can stroke a matching border.
 * Callers set corner radii, edge flags and border width. onSizeChanged then builds the clip path
 * from the view size and derives the border path from it. Edges not marked flat are pushed outward
 * by the largest radius, so their corners fall outside the view. dispatchDraw clips the children
 * to that path and draws the border on top. Radii and edge flags affect drawing only after the
 * next size change.
 */
package com.evdedex.infra.ui.view.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

public class RoundedCornersLayout extends LinearLayout {

    private float density;
    private Paint borderPaint;
    private Path clipPath;
    private Path borderPath;
    private RectF clipRect;
    private RectF borderRect;
    private boolean hasBorder;
    private int borderColor;

    private float bottomLeftRadius;
    private float topLeftRadius;
    private float topRightRadius;
    private float bottomRightRadius;
    /**
     * Starts at 50 and only grows through clampRadius, and it is used as the outward offset for
     * non-flat edges.
     */
    private float maxCornerRadius;

    private float strokeWidth;
    private float halfStrokeWidth;
    private boolean bottomEdgeFlat;
    private boolean leftEdgeFlat;
    private boolean topEdgeFlat;
    private boolean rightEdgeFlat;
    private int savecount;

    public RoundedCornersLayout(Context context) {
        this(context, null);
    }

    public RoundedCornersLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedCornersLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.density = Resources.getSystem().getDisplayMetrics().density;
        clipPath = new Path();
        borderPath = new Path();
        clipRect = new RectF(0,0,0,0);
        borderRect = new RectF(0,0,0,0);
        hasBorder = false;
        borderColor = Color.parseColor("#000000");
        maxCornerRadius = 50.0f;
        density = getResources().getDisplayMetrics().density;

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(borderColor);
    }

    /**
     * Uses the system display metrics and rounds to whole pixels, e.g. 10 dp at density 2.0 gives
     * 20.
     */
    private int dpToPx(float dp_val){
        return Math.round(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        dp_val,
                        Resources.getSystem().getDisplayMetrics()));
    }

    // Returns the largest of the current max radius and the four given radii.
    private float clampRadius(float topLeft, float topRight, float bottomLeft, float bottomRight){
        // Each step carries the larger value forward, so with a current max of 50 and radii 20,
        // 80, 10, 30 the result is 80. The !(a > b) form also replaces a NaN radius with the
        // running value.
        float max = maxCornerRadius;
        if (!(topLeft > max)) {
            topLeft = max;
        }
        if (!(topRight > topLeft)) {
            topRight = topLeft;
        }
        if (!(bottomLeft > topRight)) {
            bottomLeft = topRight;
        }
        return !(bottomRight > bottomLeft) ? bottomLeft : bottomRight;
    }

    private Path buildRoundedPath(RectF rect, float topLeft, float topRight, float bottomRight, float bottomLeft){


        Path path = new Path();
        // Radii are taken clockwise from top-left and each is used halved. Straight edges stop
        // half a radius short of each corner, and a quadratic curve with the rectangle's corner as
        // control point joins them. E.g. topRight 40 on a rect 200 wide ends the top edge at x =
        // 180, and the curve lands at top + 20.
        path.moveTo(rect.left + (topLeft / 2), rect.top);
        path.lineTo(rect.right - (topRight / 2), rect.top);
        path.quadTo(rect.right, rect.top, rect.right, rect.top + (topRight / 2));
        path.lineTo( rect.right, rect.bottom - (bottomRight / 2));
        path.quadTo(rect.right, rect.bottom, rect.right - (bottomRight / 2), rect.bottom);
        path.lineTo(rect.left + (bottomLeft / 2), rect.bottom);
        path.quadTo(rect.left, rect.bottom, rect.left, rect.bottom - (bottomLeft / 2));
        path.lineTo(rect.left, rect.top + (topLeft / 2));
        path.quadTo(rect.left, rect.top, rect.left + (topLeft / 2), rect.top);
        path.close();

        return path;
    }

    private void updateBorderPath(){

        // Reads clipRect, so this must run after onSizeChanged has filled it. Non-flat border
        // edges sit another maxCornerRadius beyond the clip edge, which is already that far
        // outside the view.
        borderRect.bottom = (bottomEdgeFlat ? clipRect.bottom : clipRect.bottom + maxCornerRadius);
        borderRect.left = (leftEdgeFlat ? clipRect.left : clipRect.left - maxCornerRadius);
        borderRect.top = (topEdgeFlat ? clipRect.top : clipRect.top - maxCornerRadius);
        borderRect.right = (rightEdgeFlat ? clipRect.right : clipRect.right + maxCornerRadius);

        borderPath.reset();
        borderPath = buildRoundedPath(borderRect, topLeftRadius, topRightRadius, bottomRightRadius, bottomLeftRadius);
        borderPath.close();

    }

    /**
     * Only stores the flags, and no path is rebuilt and no redraw is requested until the next size
     * change.
     */
    public void setEdgeFlags(boolean bottom, boolean left, boolean top, boolean right){
        this.bottomEdgeFlat = bottom;
        this.leftEdgeFlat = left;
        this.topEdgeFlat = top;
        this.rightEdgeFlat = right;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        //save the canvas with clipping path layered onto it.
        savecount = canvas.save();
        // Clipping happens before children draw, and the canvas is restored before the border so
        // the stroke itself is not cut by the clip.
        canvas.clipPath(clipPath);

        //draw structure of the canvas as defined in super method
        super.dispatchDraw(canvas);

        //restore the clipping layer
        canvas.restoreToCount(savecount);

        //draw border
        if(hasBorder){
            canvas.drawPath(borderPath, borderPaint);
        }
    }

    public void setCornerRadii(float bottomLeft, float topLeft, float topRight, float bottomRight){
            // Radii become pixels and are then divided by density / 2.2. At density 2.2, 10 dp
            // gives 22 px and stays 22. At density 2.0 it gives 20 px / 0.909, about 22, so the
            // result stays near 2.2 per dp.
            float scale = this.density / 2.2f;

            bottomLeftRadius = this.dpToPx(bottomLeft) / scale;
            topLeftRadius = this.dpToPx(topLeft) / scale;
            topRightRadius = this.dpToPx(topRight) / scale;
            bottomRightRadius = this.dpToPx(bottomRight) / scale;

            maxCornerRadius = clampRadius(topLeftRadius, topRightRadius, bottomLeftRadius, bottomRightRadius);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Flat edges are inset by half the stroke so that a stroke centred on the path stays
        // inside the view. This needs setBorderWidth to have run before the size change.
        clipRect.bottom = (bottomEdgeFlat ? h - halfStrokeWidth : h + maxCornerRadius);
        clipRect.left = (leftEdgeFlat ? 0 + halfStrokeWidth : -maxCornerRadius);
        clipRect.top = (topEdgeFlat ? 0 + halfStrokeWidth : -maxCornerRadius);
        clipRect.right = (rightEdgeFlat ? w - halfStrokeWidth : w + maxCornerRadius);

        clipPath.reset();
        clipPath = buildRoundedPath(clipRect, topLeftRadius, topRightRadius, bottomRightRadius, bottomLeftRadius);
        clipPath.close();

        updateBorderPath();

    }

    public void setBorderColor(int borderColor){
        this.borderColor = borderColor;
        this.borderPaint.setColor(borderColor);
        invalidate();
    }

    public void setBorderWidth(float width){
        this.strokeWidth = width;
        // The border is drawn only for a positive width.
        if(width > 0){
            this.hasBorder = true;
        }
        else{
            this.hasBorder = false;
        }

        this.halfStrokeWidth = width / 2;

        this.borderPaint.setStrokeWidth(width);
        // Rebuilds only the border path from the current clipRect. The clip path keeps its old
        // stroke inset until the next size change.
        updateBorderPath();
        invalidate();
    }
}
