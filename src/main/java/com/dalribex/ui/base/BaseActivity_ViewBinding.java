/*
 * Binds BaseActivity's snackbar field from a view tree and clears it again. The stored target acts
 * as a guard, so unbind works only once.
 */
package com.dalribex.ui.base;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.betfair.sportsbook.R;
import com.dalribex.ui.common.widget.CustomSnackbar;

public class BaseActivity_ViewBinding implements Unbinder {

  private BaseActivity target;

  public BaseActivity_ViewBinding(BaseActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or has another type, so the layout must
    // contain a CustomSnackbar with this id.
    target.mSnackbar = Utils.findRequiredViewAsType(source, R.id.custom_snackbar_internet_connection, "field 'mSnackbar'", CustomSnackbar.class);
  }

  @Override
  public void unbind() {
    BaseActivity target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.mSnackbar = null;
  }
}
