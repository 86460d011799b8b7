/*
 * Runs a PIN dialog that either sets up a new PIN, which is entered twice and compared, or logs in
 * with an existing PIN, and then shows the outcome or an error code. An integer layout state
 * drives the screen. handleState first sets view visibility and dialog size through
 * applyLayoutState, then sets the texts through applyStateText, and finally tracks analytics. Text
 * watchers on the PIN field wait until every digit is typed, then after a short delay they either
 * store or compare the PIN or pass it to the presenter. onPinSetupComplete, onPinError and onError
 * move the dialog to the activated or error state. firstPin and pinMismatch carry the first entry
 * across the confirm step, and onActivityCreated sets the first state before it binds the
 * listeners.
 */
package com.dalribex.login;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.OnClick;
import butterknife.Setter;
import butterknife.ViewCollections;

import com.betfair.sportsbook.R;
import com.dalribex.ui.common.widget.PinView;

import network.NetworkUtils;
import keyboard.KeyboardUtils;
import settings.FingerprintSettings;
import mg.ErrorLogger;
import core.AnalyticsTracker;
import core.LoginSessionHelper;
import di.FragmentComponent;

import java.util.List;

import javax.inject.Inject;

/**
 * Acts as the key listener for both the PIN field and the root view, so a back press reaches onKey
 * whichever of them holds focus.
 */
public class PinLoginDialogFragment
        extends BaseLoginDialogFragment
        implements View.OnKeyListener {

    /**
     * These two views are shown or hidden as a group through visibilitySetter: hidden in state 60
     * and shown again in state 50.
     */
    @BindViews({R.id.pin_input_background_layout, R.id.pin_input_horizontal_scroll_view})
    protected List<View> mPinInputDialogViews;

    @BindView(R.id.layout_pin_login_container)
    protected ConstraintLayout mPinLoginContainerLayout;

    @BindView(R.id.dialog_container_layout)
    protected RelativeLayout mDialogContainerLayout;

    /**
     * The field's text is the PIN, and getNumberOfDigits decides when an entry counts as complete.
     */
    @BindView(R.id.pin_input_edit_text)
    protected PinView mPinEditText;

    @BindView(R.id.pin_login_progress_bar)
    protected ProgressBar mPinLoginProgressBar;

    @BindView(R.id.text_pin_login_details)
    protected TextView mPinDetailsText;

    @BindView(R.id.text_btn_pin_login_use_password)
    protected TextView mNormalLoginButton;

    /**
     * Its visibility follows its content through the watcher added in bindPinListeners, so setting
     * empty text also hides it.
     */
    @BindView(R.id.text_login_error_details)
    protected TextView mLoginErrorDetailsText;

    @BindView(R.id.img_brand_logo)
    protected ImageView mBrandLogoImage;

    @BindView(R.id.text_pin_login_dialog_title)
    protected TextView mDialogTitleText;

    @BindView(R.id.text_pin_login_dialog_details)
    protected TextView mDialogDetailsText;

    /**
     * Takes focus in place of the PIN field whenever that field is gone, both in hidePinInput and
     * in onResume.
     */
    @BindView(R.id.layoutPinDialog)
    protected RelativeLayout layoutPinDialog;

    /**
     * Read only in onKey, to choose how the back key dismisses the dialog for request code 1.
     */
    @Inject
    LoginSessionHelper loginSessionHelper;

    /**
     * Used by handleState for states 10 and 20, so it must be injected before the first
     * changeState call.
     */
    @Inject
    AnalyticsTracker analytics;

    /**
     * Set when the confirmation entry differs from firstPin. applyStateText reads it for state 10
     * to show the mismatch error, and handleState clears it afterwards.
     */
    private boolean pinMismatch;
    /**
     * Null until the first complete entry during setup. A non-null value means the next complete
     * entry is treated as the confirmation.
     */
    private String firstPin;

    /**
     * Window mode as last applied by setDialogFullscreen; it starts false.
     */
    private boolean fullscreen;

    /**
     * Reads the current digits straight from the field, so the result is only a full PIN once the
     * length check in afterTextChanged has passed.
     */
    private String getPin() {
        return mPinEditText.getText().toString();
    }

    /**
     * Maps a server or local error code to display text, choosing the setup_ or login_ string by
     * FingerprintSettings. PIN_DELETED and INCORRECT_PIN_THRESHOLD_EXCEEDED always use the setup_
     * text. GENERIC_ERROR and any unknown code fall to the generic message. A null code would make
     * the string switch throw, which is why onPinError filters out null before this is reached.
     */
    private CharSequence getErrorMessage(final String errorCode) {
        switch (errorCode) {
            case "NO_INTERNET_CONNECTION":
                return FingerprintSettings.isEnabled() ?
                        getString(R.string.setup_pin_no_connection_error)
                        : getString(R.string.login_pin_no_connection_error);
            case "INVALID_PIN":
                return FingerprintSettings.isEnabled() ?
                        getString(R.string.setup_pin_invalid_error)
                        : getString(R.string.login_pin_invalid_error);
            case "INCORRECT_PIN":
                return FingerprintSettings.isEnabled() ?
                        getString(R.string.setup_pin_incorrect_error)
                        : getString(R.string.login_pin_incorrect_error);
            case "INPUT_VALIDATION_ERROR":
                return FingerprintSettings.isEnabled() ?
                        getString(R.string.setup_pin_input_validation_error)
                        : getString(R.string.login_pin_input_validation_error);
            case "INTERNAL_ERROR":
                return FingerprintSettings.isEnabled() ?
                        getString(R.string.setup_pin_internal_error)
                        : getString(R.string.login_pin_internal_error);
            case "ACCOUNT_LOCKED":
                return FingerprintSettings.isEnabled() ?
                        getString(R.string.setup_pin_account_locked_error)
                        : getString(R.string.login_pin_account_locked_error);
            case "SESSION_MISMATCH":
                return FingerprintSettings.isEnabled() ?
                        getString(R.string.setup_pin_session_mismatch_error)
                        : getString(R.string.login_pin_session_mismatch_error);
            case "PIN_DELETED":
                return getString(R.string.setup_pin_deleted_error);
            case "EXPIRED_PIN_FOUND":
                return FingerprintSettings.isEnabled() ?
                        getString(R.string.setup_pin_expired_error)
                        : getString(R.string.login_pin_expired_error);
            case "INVALID_SESSION":
                return FingerprintSettings.isEnabled() ?
                        getString(R.string.setup_pin_invalid_session_error)
                        : getString(R.string.login_pin_invalid_session_error);
            case "UNAUTHORIZED_ACCOUNT":
                // Only the fingerprint variant is a format string; it receives entity_name as its
                // single argument.
                return FingerprintSettings.isEnabled()
                        ? String.format(
                                getString(R.string.setup_pin_unauthorized_account_error),
                                getString(R.string.entity_name))
                        : getString(R.string.login_pin_unauthorized_account_error);
            case "INCORRECT_PIN_THRESHOLD_EXCEEDED":
                return getString(R.string.setup_pin_threshold_exceeded_error);
            case "INVALID_USERNAME":
                return FingerprintSettings.isEnabled() ?
                        getString(R.string.setup_pin_invalid_username_error)
                        : getString(R.string.login_pin_invalid_username_error);
            case "ACCOUNT_PENDING_PASSWORD_CHANGE":
                return FingerprintSettings.isEnabled() ?
                        getString(R.string.setup_pin_password_change_error)
                        : getString(R.string.login_pin_password_change_error);
            case "UNRECOGNIZED_DEVICE":
                return FingerprintSettings.isEnabled() ?
                        getString(R.string.setup_pin_unrecognized_device_error)
                        : getString(R.string.login_pin_unrecognized_device_error);
            case "GENERIC_ERROR":
            default:
                return getString(FingerprintSettings.isEnabled() ?
                        R.string.setup_pin_generic_error
                        : R.string.login_pin_generic_error);
        }
    }

    /**
     * Joins the PIN-deleted text and the reactivation hint through the
     * two_newlines_between_strings pattern, then colours everything after the deleted text.
     */
    private Spannable buildReactivatePinMessage() {
        final String resolvedPinDeletedString = getString(R.string.login_pin_deleted_error);
        final String resolvedReactivateString = getString(R.string.login_pin_go_to_az_menu);
        final String formatStringPattern = getString(R.string.two_newlines_between_strings);
        final String fullPinMessage = String.format(formatStringPattern,
                resolvedPinDeletedString,
                resolvedReactivateString);

        final Spannable message = new SpannableString(fullPinMessage);
        final Context context = getDialog().getContext();
        final ForegroundColorSpan colorSpan = new ForegroundColorSpan(
                ContextCompat.getColor(context, R.color.text_pin_login_reactivate_pin_color));

        // The span starts at the length of the deleted text. For example, if that text is 20
        // characters long, characters 20 to the end are coloured. This matches the end of that
        // text only if the pattern puts it first with nothing before it.
        message.setSpan(
                colorSpan,
                resolvedPinDeletedString.length(), fullPinMessage.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return message;
    }

    /**
     * Removes the field from layout and moves focus to the dialog layout, so key events still have
     * a focused target.
     */
    private void hidePinInput() {
        mPinEditText.setVisibility(View.GONE);
        layoutPinDialog.requestFocus();
    }

    /**
     * Adds two watchers and the key listener. Because onActivityCreated calls this after the first
     * changeState, text set while applying the initial state does not trigger these watchers.
     */
    @SuppressLint("SwitchIntDef")
    private void bindPinListeners() {
        mLoginErrorDetailsText.addTextChangedListener(new EmptyTextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Uses the length of the incoming text: setting null or "" gives after == 0 and
                // hides the view, while any non-empty text shows it.
                mLoginErrorDetailsText.setVisibility(after != 0 ? View.VISIBLE : View.GONE);
            }
        });

        mPinEditText.addTextChangedListener(new EmptyTextWatcher() {
            // Runs 125 ms after a complete entry, through postDelayed, rather than inside the text
            // callback.
            void onDelayedCheck() {
                // Switches on the state the dialog was created with, not on the current state.
                // During setup, both the first entry and the confirmation therefore go through
                // case 10, told apart by firstPin.
                switch (initialLayoutState) {
                    case 10:
                        // First complete entry, for example "1234": it is stored and the dialog
                        // moves to the confirm state 11.
                        if (firstPin == null) {
                            firstPin = getPin();
                            analytics.trackEvent("field complete",
                                    "pin - " + getString(R.string.ga_pin_setup_label),
                                    getString(R.string.ga_pin_cd3));
                            changeState(11);
                        } else {
                            // A confirmation of "1235" against "1234" sets pinMismatch.
                            // changeState(10) then shows the mismatch error before handleState
                            // resets firstPin, so the next entry starts setup over.
                            pinMismatch = !firstPin.equals(getPin());
                            if (pinMismatch) {
                                analytics.trackEvent("submission error",
                                        getString(R.string.ga_pin_confirm_error_label),
                                        getString(R.string.ga_pin_cd3));
                                changeState(10);
                            } else {
                                // Matching PINs: the keyboard action is closed, the progress state
                                // is shown and the PIN is sent to the presenter for setup. The
                                // presenter is cast to PinLoginPresenter for this call.
                                mPinEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
                                changeState(60);
                                ((PinLoginPresenter) getPresenter()).setupPin(getPin());
                                analytics.trackEvent("field complete",
                                        "confirm pin - " +
                                                getString(R.string.ga_pin_setup_label),
                                        getString(R.string.ga_pin_cd3));
                            }
                        }
                        break;

                    // Login flow: every complete entry goes straight to the progress state and the
                    // presenter, together with the current webview URL.
                    case 20:
                        mPinEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
                        changeState(60);
                        getPresenter().loginWithPin(getPin(), mCurrentWebviewUrl);
                        break;

                    // Any other initial state is logged and the entry is otherwise ignored.
                    default:
                        ErrorLogger.log(new Throwable("Initial layout state code not supported: " + initialLayoutState));
                        break;
                }
            }

            @Override
            public void afterTextChanged(Editable numPin) {
                // Any edit clears a shown error, which through the first watcher also hides it.
                if (mLoginErrorDetailsText.length() != 0) {
                    mLoginErrorDetailsText.setText(null);
                    mLoginErrorDetailsText.setVisibility(View.GONE);
                }

                // Nothing else happens until the entry reaches the PinView's digit count.
                if (numPin.length() < mPinEditText.getNumberOfDigits()) {
                    return;
                }

                // When offline, the error state is shown at once and nothing is posted.
                if (!NetworkUtils.isConnected()) {
                    onPinError("NO_INTERNET_CONNECTION");
                    return;
                }

                mPinEditText.postDelayed(() -> onDelayedCheck(), 125);
            }
        });
        // The PIN field gets the same key listener as the root view, so back works while it has
        // focus.
        mPinEditText.setOnKeyListener(this);
    }

    /**
     * Without fingerprint, these codes keep the keyboard on the PIN field in state 50; every other
     * code hides the keyboard.
     */
    private boolean isRetryablePinError(String errorCode) {
        return errorCode.equals("INCORRECT_PIN")
                || errorCode.equals("INPUT_VALIDATION_ERROR")
                || errorCode.equals("INTERNAL_ERROR")
                || errorCode.equals("INVALID_PIN")
                || errorCode.equals("INVALID_SESSION")
                || errorCode.equals("SESSION_MISMATCH")
                || errorCode.equals("NO_INTERNET_CONNECTION")
                || errorCode.equals("GENERIC_ERROR");
    }

    /**
     * Same as isRetryablePinError but without INCORRECT_PIN and INVALID_PIN, so with fingerprint
     * enabled those two codes hide the PIN input.
     */
    private boolean isRetryableWithFingerprint(String errorCode) {
        return errorCode.equals("INPUT_VALIDATION_ERROR")
                || errorCode.equals("INTERNAL_ERROR")
                || errorCode.equals("INVALID_SESSION")
                || errorCode.equals("SESSION_MISMATCH")
                || errorCode.equals("NO_INTERNET_CONNECTION")
                || errorCode.equals("GENERIC_ERROR");
    }

    /**
     * Adapter that lets ViewCollections.set apply one visibility value to every view in
     * mPinInputDialogViews.
     */
    private final Setter<View, Integer> visibilitySetter =
            PinLoginDialogFragment::setViewVisibility;

    /**
     * The index argument required by Setter is ignored; each view simply receives the same
     * visibility.
     */
    private static void setViewVisibility(View view, Integer visibility, int index) {
        view.setVisibility(visibility);
    }

    /**
     * Stores the request code, initial layout state and webview URL in the arguments under fixed
     * keys.
     */
    public static PinLoginDialogFragment newInstance(final int requestCode,
                                                     final int initialLayoutState,
                                                     final String currentWebviewUrl) {
        final PinLoginDialogFragment fragment = new PinLoginDialogFragment();
        final Bundle args = new Bundle();
        args.putInt("KEY_REQUEST_CODE", requestCode);
        args.putInt("KEY_INITIAL_LAYOUT_STATE", initialLayoutState);
        args.putString("KEY_CURRENT_WEBVIEW_URL", currentWebviewUrl);
        fragment.setArguments(args);

        // Not cancelable, so the dialog does not close on its own; back presses are handled in
        // onKey instead.
        fragment.setCancelable(false);
        return fragment;
    }

    /**
     * Clears only the field's error display through clearError.
     */
    private void clearPinInput() {
        mPinEditText.clearError();
    }

    /**
     * Sets visibility, keyboard and window size for one state. States not listed here change
     * nothing. errorCode is only read for state 50 and may be null for the others.
     */
    private void applyLayoutState(int layoutState, String errorCode) {
        switch (layoutState) {
            case 20: {
                setDialogFullscreen(true);
                mBrandLogoImage.setVisibility(View.VISIBLE);
                KeyboardUtils.showKeyboard(mPinEditText);
                mNormalLoginButton.setVisibility(View.VISIBLE);
                break;
            }

            case 10: {
                setDialogFullscreen(true);
                mPinLoginProgressBar.setVisibility(View.GONE);
                mBrandLogoImage.setVisibility(View.GONE);
                KeyboardUtils.showKeyboard(mPinEditText);
                break;
            }

            case 11: {
                mBrandLogoImage.setVisibility(View.GONE);
                KeyboardUtils.showKeyboard(mPinEditText);
                break;
            }

            // Progress state: the dialog content and the PIN views are hidden, and only the
            // container with its spinner stays visible.
            case 60: {
                setDialogFullscreen(true);
                mDialogContainerLayout.setVisibility(View.GONE);
                ViewCollections.set(mPinInputDialogViews, visibilitySetter, View.GONE);
                mPinLoginContainerLayout.setVisibility(View.VISIBLE);
                mPinLoginProgressBar.setVisibility(View.VISIBLE);
                break;
            }

            // Error state: the PIN views come back. Whether the keyboard returns depends on the
            // retryable lists, which differ when fingerprint is on.
            case 50: {
                setDialogFullscreen(true);
                mPinLoginProgressBar.setVisibility(View.GONE);
                mDialogContainerLayout.setVisibility(View.GONE);
                ViewCollections.set(mPinInputDialogViews, visibilitySetter, View.VISIBLE);
                if (FingerprintSettings.isEnabled()) {
                    mBrandLogoImage.setVisibility(View.GONE);
                    mNormalLoginButton.setVisibility(View.GONE);
                    // With fingerprint enabled, only isRetryableWithFingerprint codes keep the PIN
                    // input usable. All others hide it and move focus to the dialog layout.
                    if (isRetryableWithFingerprint(errorCode)) {
                        KeyboardUtils.showKeyboard(mPinEditText);
                    } else {
                        hidePinInput();
                    }
                } else {
                    mBrandLogoImage.setVisibility(View.VISIBLE);
                    mNormalLoginButton.setVisibility(View.VISIBLE);
                    if (isRetryablePinError(errorCode)) {
                        KeyboardUtils.showKeyboard(mPinEditText);
                    } else {
                        KeyboardUtils.hideKeyboard(getActivity());
                    }
                }

                // UNAUTHORIZED_ACCOUNT also hides the PIN details line in both modes.
                if (errorCode.equals("UNAUTHORIZED_ACCOUNT")) {
                    mPinDetailsText.setVisibility(View.GONE);
                }
                break;
            }

            // Activated state: the only state that leaves fullscreen, switching from the PIN
            // container to the smaller dialog container.
            case 13: {
                setDialogFullscreen(false);
                mPinLoginContainerLayout.setVisibility(View.GONE);
                mDialogContainerLayout.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Sets the texts for a state after applyLayoutState has run. States 20 and 11 also clear the
     * field's error display.
     */
    private void applyStateText(final int layoutState, final String errorCode) {
        switch (layoutState) {
            case 20: {
                mPinDetailsText.setText(getString(R.string.login_pin_input_code_details));
                clearPinInput();
                break;
            }

            case 11: {
                mPinDetailsText.setText(getString(R.string.login_pin_confirm_code_details));
                clearPinInput();
                break;
            }

            case 13: {
                mDialogTitleText.setText(getString(R.string.login_pin_activated_title));
                mDialogDetailsText.setText(getString(R.string.login_pin_activated_details));
                break;
            }

            // The mismatch error is shown only while pinMismatch is still true, which is before
            // handleState resets it.
            case 10: {
                mPinDetailsText.setText(getString(R.string.login_pin_setup_input_code_details));
                if (pinMismatch) {
                    mPinEditText.setErrorAnimated(true, true);
                    mLoginErrorDetailsText.setText(getString(R.string.login_pin_input_code_mismatch_details));
                }
                break;
            }

            // Every error shakes the field through setErrorAnimated, then chooses the message and
            // whether input stays available.
            case 50: {
                mPinEditText.setErrorAnimated(true, true);
                switch (errorCode) {
                    case "UNAUTHORIZED_ACCOUNT":
                    case "UNRECOGNIZED_DEVICE":
                    case "INCORRECT_PIN_THRESHOLD_EXCEEDED":
                    case "ACCOUNT_PENDING_PASSWORD_CHANGE":
                    case "INVALID_USERNAME":
                    case "ACCOUNT_LOCKED":
                    case "PIN_DELETED":
                    case "EXPIRED_PIN_FOUND":

                        // Without fingerprint, threshold-exceeded and deleted PINs get the
                        // coloured reactivation message; all other codes in this group use
                        // getErrorMessage.
                        if ((!FingerprintSettings.isEnabled())
                            && (errorCode.equals("INCORRECT_PIN_THRESHOLD_EXCEEDED") ||
                                errorCode.equals("PIN_DELETED")))
                        {
                            mLoginErrorDetailsText.setText(buildReactivatePinMessage(), TextView.BufferType.SPANNABLE);
                        } else {
                            mLoginErrorDetailsText.setText(getErrorMessage(errorCode));
                        }
                        // These codes also remove the PIN field and blank the details line,
                        // leaving only the error text.
                        hidePinInput();

                        mPinDetailsText.setText("");
                        break;

                    // Wrong or invalid PIN: the field stays. The details line is blanked only with
                    // fingerprint enabled.
                    case "INVALID_PIN":
                    case "INCORRECT_PIN": {
                        if (FingerprintSettings.isEnabled()) {
                            mPinDetailsText.setText("");
                        }
                        mLoginErrorDetailsText.setText(getErrorMessage(errorCode));
                        break;
                    }

                    // Remaining codes, such as NO_INTERNET_CONNECTION or GENERIC_ERROR, only set
                    // the message.
                    default: {
                        mLoginErrorDetailsText.setText(getErrorMessage(errorCode));
                    }
                }
            }
        }
    }

    /**
     * Switches the dialog window between full-screen and wrap-content size, with matching
     * animations and background.
     */
    private void setDialogFullscreen(boolean enable) {
        // Skips the work only when the activity is finishing and the requested mode already
        // matches the current one.
        if (getActivity().isFinishing() && enable == fullscreen) {
            return;
        }

        fullscreen = enable;
        final Window window = getDialog().getWindow();
        if (window != null) {
            // The dialog style is used as the window animation only in fullscreen; 0 turns window
            // animations off for the smaller dialog.
            window.setWindowAnimations(fullscreen
                    ? R.style.Theme_PPBF_Dialog : 0);
            if (enable) {
                //Activate fullscreen mode
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
            } else {
                // Leaving fullscreen releases the portrait lock set in onActivityCreated.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                //Hide the dialog until layout is complete
                window.getDecorView().setVisibility(View.GONE);
                window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);
                // This listener fires once: on the first layout after the resize it shows the
                // decor view and removes itself.
                window.getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left,
                                               int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        //Reveal dialog once layout is complete
                        window.getDecorView().setVisibility(View.VISIBLE);
                        window.getDecorView().removeOnLayoutChangeListener(this);
                    }
                });
            }
            // Fullscreen uses no window background; the smaller dialog uses the background_dialog
            // drawable.
            final Drawable background = fullscreen ? null
                    : ResourcesCompat.getDrawable(getActivity().getResources(),
                    R.drawable.background_dialog, null);

            window.setBackgroundDrawable(background);
        }
    }

    /**
     * Moves to a state that has no error code. Passing null is only valid because states other
     * than 50 never read errorCode.
     */
    private void changeState(int layoutState) {
        handleState(layoutState, null);
    }

    /**
     * Shared path for every state change: layout, then text, then analytics.
     */
    private void handleState(int layoutState, String errorCode) {
        applyLayoutState(layoutState, errorCode);

        // State 60 is the progress view and has no text or error set-up, so applyStateText is
        // skipped for it. Every other state runs layout first, then text.
        if (layoutState != 60) {
            applyStateText(layoutState, errorCode);
        }

        switch (layoutState) {
            case 10: {
                // Coming back to state 10 after a mismatch resets the setup data and sends no
                // second "started" event. A fresh setup tracks "started".
                if (pinMismatch) {
                    pinMismatch = false;
                    firstPin = null;
                } else {
                    analytics.trackEvent("started",
                            getString(R.string.ga_pin_setup_label),
                            getString(R.string.ga_pin_cd3));
                }
                break;
            }

            case 20: {
                analytics.trackEvent("started",
                        getString(R.string.ga_pin_label),
                        getString(R.string.ga_pin_cd3));
                break;
            }
        }
    }

    @Override
    protected void injectComponent(FragmentComponent component) {
        component.inject(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!isPinSupported()) {
            return;
        }

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        changeState(initialLayoutState);
        bindPinListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!isPinSupported()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        return inflater.inflate(R.layout.fragment_pin_dialog, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (getActivity().isFinishing()) {
            return;
        }

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    @Override
    public void onPinSetupComplete() {
        setLoginMethod("pin");
        changeState(13);
        super.onPinSetupComplete();
        final String label = getLoginSession().isFirstTimeSetup() ?
                getString(R.string.ga_first_setup_label)
                : "";
        analytics.trackEvent("completed pin set up",
                label,
                getString(R.string.ga_pin_cd3));
    }

    @Override
    public void onPinError(String pinErrorCode) {
        if (pinErrorCode == null) {
            onError();
            return;
        }

        handleState(50, pinErrorCode);

        // Threshold-exceeded and deleted PINs turn off all four available options through
        // setAvailableOptions.
        if (pinErrorCode.equals("INCORRECT_PIN_THRESHOLD_EXCEEDED")
                || pinErrorCode.equals("PIN_DELETED")) {

            setAvailableOptions(false, false, false, false);

            if (FingerprintSettings.isEnabled()) {
                analytics.trackEvent("opened",
                        getString(R.string.ga_pin_disabled_label),
                        getString(R.string.ga_pin_cd3));
            }
        }

        // Analytics are sent only with fingerprint enabled. A wrong or invalid PIN counts as a
        // submission error, and every other code is tracked as blocked, with the code as label.
        if (pinErrorCode.equals("INCORRECT_PIN")
                || pinErrorCode.equals("INVALID_PIN")) {
            if (FingerprintSettings.isEnabled()) {
                analytics.trackEvent("submission error",
                        getString(R.string.ga_pin_label),
                        getString(R.string.ga_pin_cd3));
            }
        } else if (FingerprintSettings.isEnabled()) {
            analytics.trackEvent("pin login blocked", pinErrorCode,
                    getString(R.string.ga_pin_cd3));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPinEditText != null && mPinEditText.getVisibility() == View.VISIBLE) {
            mPinEditText.requestFocus();
        } else if (layoutPinDialog != null) {
            layoutPinDialog.requestFocus();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (!isPinSupported()) {
            return;
        }
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setClickable(false);
        view.setOnKeyListener(this);
    }

    @OnClick(R.id.button_pin_ok)
    protected void onConfirmButtonClicked() {
        dismissWith(null, true);
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switch (requestCode) {
                case 1:
                    if (loginSessionHelper.hasActiveSession()) {
                        handleDismiss(false, false, true);
                    } else {
                        dismissWith(null, true);
                    }
                    break;

                case 3:
                    dismissWith(false, true);
                    break;

                case 2:
                    dismissWith(null, true);
                    break;
                default:
                    ErrorLogger.log(new Throwable("Request code not supported: " + requestCode));
            }
            return true;
        }

        return false;
    }

    @OnClick(R.id.button_normal_login)
    protected void onNormalLoginButtonClicked() {
        if (!NetworkUtils.isConnected()) {
            onPinError("NO_INTERNET_CONNECTION");
        } else {
            handleDismiss(true, false, true);
            analytics.trackEvent("clicked",
                    getString(R.string.ga_use_password_label),
                    getString(R.string.ga_pin_cd3));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getContext(), R.style.Theme_PPBF_Dialog);
    }

    @Override
    public void onError() {
        if (isAdded()) {
            handleState(50, "GENERIC_ERROR");
        }
    }
}
