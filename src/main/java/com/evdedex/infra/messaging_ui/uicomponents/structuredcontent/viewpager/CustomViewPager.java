/*
 * Lets a ViewPager wrap its content height. When the parent does not fix the height, each child is
 * measured with an unbounded height, and the tallest result becomes an exact height for the final
 * measure.
 */
package com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

//Work around to enable wrap content
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int mode = MeasureSpec.getMode(heightMeasureSpec);

        // Only wrap the height when it is not fixed by the parent.
        if (mode == MeasureSpec.UNSPECIFIED || mode == MeasureSpec.AT_MOST) {

            //width might need calculation
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {

                View child = getChildAt(i);
                // An adapter must be set whenever the pager has children in this mode. Each page's
                // width is its width factor times the content width, e.g. factor 1.0 on a 400 px
                // pager with 20 px padding per side gives 360 px.
                float widthFactor = getAdapter().getPageWidth(i);
                child.measure(
                        MeasureSpec.makeMeasureSpec(
                                (int) (widthFactor * (getMeasuredWidth() - getPaddingLeft() - getPaddingRight())),
                                MeasureSpec.getMode(widthMeasureSpec)),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int h = child.getMeasuredHeight();
                // Only the tallest page counts, so shorter pages leave empty space below them.
                if (h > height) height = h;
            }

            // Making heightMeasuredSpec measured by exact value
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        // In EXACTLY mode the parent's spec passes through unchanged. Otherwise this second pass
        // applies the computed height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
