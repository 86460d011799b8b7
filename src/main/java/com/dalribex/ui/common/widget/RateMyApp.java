package com.dalribex.ui.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The place of the rate-my-app card on the wrapper screen; the web app's showRateMyApp call does
 * not show it.
 */
public class RateMyApp extends FrameLayout {

  /**
   * Only the two standard constructors exist, for building the view in code and inflating it from
   * a layout.
   */
  public RateMyApp(Context context) {
    super(context);
  }

  public RateMyApp(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
