/*
 * Extends the base binding so it also binds and clears WrapperActivity's rate-my-app card, after
 * the superclass has bound the snackbar.
 */
package com.dalribex.wrapper;

import android.view.View;

import butterknife.internal.Utils;

import com.betfair.sportsbook.R;
import com.dalribex.ui.base.BaseActivity_ViewBinding;
import com.dalribex.ui.common.widget.RateMyApp;

public class WrapperActivity_ViewBinding extends BaseActivity_ViewBinding {

  private WrapperActivity target;

  public WrapperActivity_ViewBinding(WrapperActivity target, View source) {
    super(target, source);
    this.target = target;

    target.rateMyAppCard = Utils.findRequiredViewAsType(source, R.id.rma_container, "field 'rateMyAppCard'", RateMyApp.class);
  }

  @Override
  public void unbind() {
    WrapperActivity target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // Clearing the target first makes a second unbind throw; this class's field is released before
    // super.unbind clears the snackbar.
    this.target = null;

    target.rateMyAppCard = null;

    super.unbind();
  }
}
