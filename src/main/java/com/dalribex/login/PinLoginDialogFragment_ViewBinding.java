/*
 * Connects a PinLoginDialogFragment to the views of its inflated layout. The constructor looks up
 * each required view by id, casts it to the widget type the fragment expects and stores it in the
 * fragment's field. It also adds debounced click listeners that call the fragment's normal-login
 * and confirm handlers. unbind reverses all of this and may run only once, because the first call
 * nulls the target. The two clickable views are kept in private fields so that unbind can detach
 * their listeners without looking them up again.
 */
package com.dalribex.login;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.betfair.sportsbook.R;
import com.dalribex.ui.common.widget.PinView;

public class PinLoginDialogFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment until unbind; null means the bindings were already cleared.
   */
  private PinLoginDialogFragment target;

  /**
   * Kept only so unbind can remove the click listener set on this view.
   */
  private View normalLoginButtonView;

  private View confirmButtonView;

  public PinLoginDialogFragment_ViewBinding(final PinLoginDialogFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent from source or the view is not of the
    // given class; the quoted text names the field in that error.
    target.layoutPinDialog = Utils.findRequiredViewAsType(source, R.id.layout_pin_dialog, "field 'layoutPinDialog'", RelativeLayout.class);
    target.mPinLoginContainerLayout = Utils.findRequiredViewAsType(source, R.id.layout_pin_login_container, "field 'mPinLoginContainerLayout'", ConstraintLayout.class);
    target.mDialogContainerLayout = Utils.findRequiredViewAsType(source, R.id.layout_dialog_container, "field 'mDialogContainerLayout'", RelativeLayout.class);
    target.mBrandLogoImage = Utils.findRequiredViewAsType(source, R.id.image_brand_logo, "field 'mBrandLogoImage'", ImageView.class);
    target.mPinLoginProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar_pin_login, "field 'mPinLoginProgressBar'", ProgressBar.class);
    target.mPinDetailsText = Utils.findRequiredViewAsType(source, R.id.text_pin_login_details, "field 'mPinDetailsText'", TextView.class);
    target.mPinEditText = Utils.findRequiredViewAsType(source, R.id.edit_text_pin_login, "field 'mPinEditText'", PinView.class);
    target.mLoginErrorDetailsText = Utils.findRequiredViewAsType(source, R.id.text_pin_login_error_details, "field 'mLoginErrorDetailsText'", TextView.class);
    View view;
    // One lookup serves both the field and the click handler, which is why the message names both.
    view = Utils.findRequiredView(source, R.id.button_normal_login, "field 'mNormalLoginButton' and method 'onNormalLoginButtonClicked'");
    target.mNormalLoginButton = Utils.castView(view, R.id.button_normal_login, "field 'mNormalLoginButton'", TextView.class);
    normalLoginButtonView = view;
    // A DebouncingOnClickListener ignores further clicks on debounced views until the current
    // click has been handled, so a rapid double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNormalLoginButtonClicked();
      }
    });
    target.mDialogTitleText = Utils.findRequiredViewAsType(source, R.id.text_dialog_title, "field 'mDialogTitleText'", TextView.class);
    target.mDialogDetailsText = Utils.findRequiredViewAsType(source, R.id.text_dialog_details, "field 'mDialogDetailsText'", TextView.class);
    // The OK button has no field in the fragment, so confirmButtonView is the only reference kept
    // to it.
    view = Utils.findRequiredView(source, R.id.button_pin_ok, "method 'onConfirmButtonClicked'");
    confirmButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onConfirmButtonClicked();
      }
    });
    // Groups three views that are also bound one by one: the PIN field, the details text and the
    // normal-login button. This lets the fragment act on them together. Each lookup is required,
    // so a missing id throws before the list is built.
    target.mPinInputDialogViews = Utils.listFilteringNull(new View[]{Utils.findRequiredView(source, R.id.edit_text_pin_login, "field 'mPinInputDialogViews'"), Utils.findRequiredView(source, R.id.text_pin_login_details, "field 'mPinInputDialogViews'"), Utils.findRequiredView(source, R.id.button_normal_login, "field 'mPinInputDialogViews'")});
  }

  @Override
  public void unbind() {
    PinLoginDialogFragment target = this.target;
    // A second call to unbind fails here instead of clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.layoutPinDialog = null;
    target.mPinLoginContainerLayout = null;
    target.mDialogContainerLayout = null;
    target.mBrandLogoImage = null;
    target.mPinLoginProgressBar = null;
    target.mPinDetailsText = null;
    target.mPinEditText = null;
    target.mLoginErrorDetailsText = null;
    target.mNormalLoginButton = null;
    target.mDialogTitleText = null;
    target.mDialogDetailsText = null;
    target.mPinInputDialogViews = null;

    // Removing the listeners drops the anonymous classes that capture target, so the views no
    // longer reach the fragment.
    normalLoginButtonView.setOnClickListener(null);
    normalLoginButtonView = null;
    confirmButtonView.setOnClickListener(null);
    confirmButtonView = null;
  }
}
