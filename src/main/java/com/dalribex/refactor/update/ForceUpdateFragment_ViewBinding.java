/*
 * Connects a ForceUpdateFragment to its layout. The constructor stores the logo, title,
 * description, hint and button views in the fragment's fields, and it sends clicks on the button
 * to onUpdateClicked through a debounced listener. unbind nulls those fields and removes the
 * listener. It throws if called a second time.
 */
package com.dalribex.refactor.update;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.betfair.sportsbook.R;

public class ForceUpdateFragment_ViewBinding implements Unbinder {
  private ForceUpdateFragment target;

  private View goToButtonView;

  public ForceUpdateFragment_ViewBinding(final ForceUpdateFragment target, View source) {
    this.target = target;

    target.mLogoImage = Utils.findRequiredViewAsType(source, R.id.logo, "field 'mLogoImage'", ImageView.class);
    target.mTitleText = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitleText'", TextView.class);
    target.mDescriptionText = Utils.findRequiredViewAsType(source, R.id.description, "field 'mDescriptionText'", TextView.class);
    target.mBottomHintText = Utils.findRequiredViewAsType(source, R.id.bottom_hint, "field 'mBottomHintText'", TextView.class);
    View view;
    // One lookup fills both the field and the click binding, so the message names both.
    view = Utils.findRequiredView(source, R.id.button, "field 'mGoToButton' and method 'onUpdateClicked'");
    target.mGoToButton = Utils.castView(view, R.id.button, "field 'mGoToButton'", TextView.class);
    goToButtonView = view;
    // The debounced listener ignores repeated taps until the current click has been handled, so
    // onUpdateClicked runs once per tap burst.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUpdateClicked();
      }
    });
  }

  @Override
  public void unbind() {
    ForceUpdateFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLogoImage = null;
    target.mTitleText = null;
    target.mDescriptionText = null;
    target.mBottomHintText = null;
    target.mGoToButton = null;

    // Removing the listener stops the button from keeping the fragment reachable through the
    // anonymous class.
    goToButtonView.setOnClickListener(null);
    goToButtonView = null;
  }
}
