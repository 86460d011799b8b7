/*
 * Binds the views of a fingerprint login dialog layout onto fields of
 * FingerprintLoginDialogFragment and sends its two button clicks to the fragment's handlers, using
 * Butter Knife's helper methods. The constructor finds each required view by resource id in the
 * given root view, casts it and writes it straight into the fragment. The two buttons are also
 * kept here so their listeners can be removed later. unbind may run once after construction; it
 * nulls every bound field and detaches both listeners.
 */
package com.dalribex.login;

import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.betfair.sportsbook.R;

public class FingerprintLoginDialogFragment_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind; null marks the bindings as already cleared.
     */
    private FingerprintLoginDialogFragment fragment;
    /**
     * Kept only so unbind can remove the click listener from this view.
     */
    private View positiveButtonView;
    private View negativeButtonView;

    public FingerprintLoginDialogFragment_ViewBinding(final FingerprintLoginDialogFragment fragment, View source) {
        this.fragment = fragment;

        // findRequiredViewAsType throws if the id is missing from source or the view has another
        // type; the quoted text names the field in that error.
        fragment.mFingerprintStatusIcon = Utils.findRequiredViewAsType(source, R.id.image_fingerprint_icon, "field 'mFingerprintStatusIcon'", ImageSwitcher.class);
        fragment.mFingerprintTitleText = Utils.findRequiredViewAsType(source, R.id.text_fingerprint_dialog_title, "field 'mFingerprintTitleText'",
                TextView.class);

        fragment.mFingerprintContentText = Utils
                .findRequiredViewAsType(source, R.id.text_fingerprint_dialog_content, "field 'mFingerprintContentText'", TextView.class);

        fragment.mFingerprintStatusText = Utils
                .findRequiredViewAsType(source, R.id.text_fingerprint_status, "field 'mFingerprintStatusText'", TextSwitcher.class);

        // Fetched as a plain View first so the same reference can be cast into the fragment field,
        // stored for unbind, and given the click listener.
        View button = Utils
                .findRequiredView(source, R.id.button_fingerprint_positive, "field 'mFingerprintPositiveButton' and method 'onPositiveButtonClicked'");
        fragment.mFingerprintPositiveButton = Utils.castView(button, R.id.button_fingerprint_positive, "field 'mFingerprintPositiveButton'", TextView.class);
        positiveButtonView = button;
        // Butter Knife's debouncing listener ignores a second click posted before the first has
        // been handled, so a fast double tap calls the handler once.
        button.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                fragment.onPositiveButtonClicked();
            }
        });

        // Reuses the local variable; the positive button reference is already saved in
        // positiveButtonView.
        button = Utils
                .findRequiredView(source, R.id.button_fingerprint_negative, "field 'mFingerprintNegativeButton' and method 'onNegativeButtonClicked'");
        fragment.mFingerprintNegativeButton = Utils.castView(button, R.id.button_fingerprint_negative, "field 'mFingerprintNegativeButton'", TextView.class);
        negativeButtonView = button;
        button.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                fragment.onNegativeButtonClicked();
            }
        });

        fragment.mFingerprintContainerLayout = Utils
                .findRequiredViewAsType(source, R.id.fingerprint_container, "field 'mFingerprintContainerLayout'", RelativeLayout.class);

        fragment.mFingerprintProgressBar = Utils
                .findRequiredViewAsType(source, R.id.progress_bar_fingerprint_dialog, "field 'mFingerprintProgressBar'", ProgressBar.class);

        // Groups the same view instances already bound to single fields: seven views for the
        // status state, while the default list below has four and leaves out the icon, status text
        // and negative button.
        fragment.mStatusDialogViews = Utils.listFilteringNull(new View[]{
                Utils.findRequiredView(source, R.id.text_fingerprint_dialog_title, "field 'mStatusDialogViews'"),
                Utils.findRequiredView(source, R.id.fingerprint_container, "field 'mStatusDialogViews'"),
                Utils.findRequiredView(source, R.id.text_fingerprint_dialog_content, "field 'mStatusDialogViews'"),
                Utils.findRequiredView(source, R.id.image_fingerprint_icon, "field 'mStatusDialogViews'"),
                Utils.findRequiredView(source, R.id.text_fingerprint_status, "field 'mStatusDialogViews'"),
                Utils.findRequiredView(source, R.id.button_fingerprint_negative, "field 'mStatusDialogViews'"),
                Utils.findRequiredView(source, R.id.button_fingerprint_positive, "field 'mStatusDialogViews'")});

        fragment.mDefaultDialogViews = Utils.listFilteringNull(new View[]{
                Utils.findRequiredView(source, R.id.text_fingerprint_dialog_title, "field 'mDefaultDialogViews'"),
                Utils.findRequiredView(source, R.id.fingerprint_container, "field 'mDefaultDialogViews'"),
                Utils.findRequiredView(source, R.id.text_fingerprint_dialog_content, "field 'mDefaultDialogViews'"),
                Utils.findRequiredView(source, R.id.button_fingerprint_positive, "field 'mDefaultDialogViews'")});
    }

    @Override
    public void unbind() {
        // A second unbind fails loudly here rather than dereferencing null fields below.
        if (fragment == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Clears the field before the work so any later call trips the guard above.
        FingerprintLoginDialogFragment fragment = this.fragment;
        this.fragment = null;
        fragment.mFingerprintStatusIcon = null;
        fragment.mFingerprintTitleText = null;
        fragment.mFingerprintContentText = null;
        fragment.mFingerprintStatusText = null;
        fragment.mFingerprintPositiveButton = null;
        fragment.mFingerprintNegativeButton = null;
        fragment.mFingerprintContainerLayout = null;
        fragment.mFingerprintProgressBar = null;
        fragment.mStatusDialogViews = null;
        fragment.mDefaultDialogViews = null;
        // Removing the listeners drops the anonymous classes' reference to the fragment, so the
        // button views no longer keep it reachable.
        positiveButtonView.setOnClickListener(null);
        positiveButtonView = null;
        negativeButtonView.setOnClickListener(null);
        negativeButtonView = null;
    }
}
