/*
 * Runs a fingerprint login and setup dialog as a small state machine keyed by the integer codes
 * held in currentState. Lifecycle callbacks, button clicks, the sensor callback given to
 * FingerprintHelper and the inherited success, failure and error callbacks either change the state
 * through setState or setStateWithMessage, or close the dialog. Each state change updates view
 * visibility, then texts, then the status icon, text colour and pulse animation. In setup mode a
 * six-digit code is generated, stored in user preferences and passed to the login listener. In
 * login mode a recognised fingerprint sends that stored code and the current web view URL to the
 * listener. FingerprintSettings.isSetupMode() is read afresh at each decision rather than cached.
 */
package com.dalribex.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.OnClick;
import butterknife.Setter;
import butterknife.ViewCollections;

import core.AnalyticsTracker;
import biometric.FingerprintCallback;
import biometric.FingerprintErrorType;
import biometric.FingerprintHelper;
import com.betfair.sportsbook.R;
import androidx.core.content.ContextCompat;
import di.FragmentComponent;
import network.NetworkUtils;
import settings.FingerprintSettings;
import ui.AnimationHelper;
import ui.DimensionUtils;

import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

/**
 * Relies on inherited members initialLayoutState, currentWebViewUrl, getUserPreferences,
 * getLoginListener and setLoginMethod; the values given to newInstance travel in the arguments
 * bundle.
 */
public class FingerprintLoginDialogFragment extends BaseLoginDialogFragment {

    /**
     * Number of times the pulse-then-dismiss sequence plays after each restart; onAnimationStart
     * counts runs and onAnimationEnd replays only while the count is below this.
     */
    private static final int PULSE_ANIMATION_TIMES = 3;

    /**
     * Fade duration in milliseconds for both switchers; the dismiss animator uses two fifths of
     * it.
     */
    private static final int ANIMATION_DURATION = 250;

    @Inject
    AnalyticsTracker analyticsTracker;

    /**
     * Views shown when the sensor is disabled (state 42). Every one of them is also in
     * mStatusDialogViews, so the order in which the two lists are applied decides what ends up
     * visible.
     */
    @BindViews({R.id.text_fingerprint_dialog_title, R.id.fingerprint_container, R.id.text_fingerprint_dialog_content, R.id.button_fingerprint_positive})
    protected List<View> mDefaultDialogViews;

    /**
     * Views used by the status states; updateViewVisibility shows or hides them as a group and
     * then adjusts single views.
     */
    @BindViews({R.id.text_fingerprint_dialog_title, R.id.fingerprint_container, R.id.text_fingerprint_dialog_content, R.id.image_fingerprint_icon,
            R.id.text_fingerprint_status, R.id.button_fingerprint_negative, R.id.button_fingerprint_positive})
    protected List<View> mStatusDialogViews;

    @BindView(R.id.fingerprint_container)
    protected RelativeLayout mFingerprintContainerLayout;

    @BindView(R.id.text_fingerprint_status)
    protected TextSwitcher mFingerprintStatusText;

    @BindView(R.id.image_fingerprint_icon)
    protected ImageSwitcher mFingerprintStatusIcon;

    @BindView(R.id.text_fingerprint_dialog_title)
    protected TextView mFingerprintTitleText;

    @BindView(R.id.text_fingerprint_dialog_content)
    protected TextView mFingerprintContentText;

    @BindView(R.id.button_fingerprint_positive)
    protected TextView mFingerprintPositiveButton;

    @BindView(R.id.button_fingerprint_negative)
    protected TextView mFingerprintNegativeButton;

    @BindView(R.id.progress_bar_fingerprint_dialog)
    protected ProgressBar mFingerprintProgressBar;

    /**
     * Built once in setupPulseAnimation and replayed by its own end listener, so it must exist
     * before state 41 or 51 is set.
     */
    private AnimatorSet pulseAnimatorSet;
    /**
     * Number of runs started since the last restartPulseAnimation; incremented at each start.
     */
    private int pulseRepeatCount;

    // dialog state: 30 pin setup, 31 activated, 40 awaiting touch, 41 not recognised,
    // 42 sensor disabled, 51 error, 60 loading
    private int currentState;

    /**
     * Puts the request code, starting state and web view URL in the arguments bundle.
     * setCancelable(false) stops back presses and outside touches from dismissing the dialog, so
     * closing it is left to explicit dismiss calls.
     */
    public static FingerprintLoginDialogFragment newInstance(final int requestCode, final int layoutState, final String url) {
        final FingerprintLoginDialogFragment fragment = new FingerprintLoginDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("KEY_REQUEST_CODE", requestCode);
        bundle.putInt("KEY_INITIAL_LAYOUT_STATE", layoutState);
        bundle.putString("KEY_CURRENT_WEBVIEW_URL", url);
        fragment.setArguments(bundle);

        fragment.setCancelable(false);

        return fragment;
    }

    @Override
    protected void injectComponent(FragmentComponent component) {
        component.inject(this);
    }

    /**
     * State 31 is set before the base class handles success, so the activated layout is already in
     * place. The analytics label is empty unless user preferences report a first setup.
     */
    @Override
    public void onFingerprintSuccess() {
        setLoginMethod("fingerprint");
        setState(31);
        super.onFingerprintSuccess();

        // analytics tracking
        String label = getUserPreferences().isFirstSetup() ? getString(R.string.ga_first_setup_label) : "";
        analyticsTracker.trackEvent("completed touch set up", label, getString(R.string.ga_fingerprint_cd3));
    }

    /**
     * Shows the generic error in state 51; in login mode the sensor is restarted first so the user
     * can retry from the error screen.
     */
    @Override
    public void onFingerprintFailure() {
        if (!FingerprintSettings.isSetupMode()) {
            startFingerprintListening();
        }

        setStateWithMessage(51, "GENERIC_ERROR");
    }

    /**
     * A null message goes to onFingerprintFailure, which shows GENERIC_ERROR, because
     * getErrorContent, getErrorStatus and isRetryableError all need a non-null string. In login
     * mode, a code accepted by isRetryableError restarts the sensor before the error is shown.
     */
    @Override
    public void onFingerprintError(String errorMessage) {
        if (!FingerprintSettings.isSetupMode() && errorMessage != null && isRetryableError(errorMessage)) {
            startFingerprintListening();
        }

        if (errorMessage == null) {
            onFingerprintFailure();
        } else {
            setStateWithMessage(51, errorMessage);

            // These two codes end a login: outside setup mode the dialog closes with the password
            // flag set, while in setup mode the error stays on screen. In both modes they are
            // tracked as a submission error rather than as blocked.
            if(errorMessage.equals("INCORRECT_PIN_THRESHOLD_EXCEEDED") || errorMessage.equals("PIN_DELETED")) {
                if (!FingerprintSettings.isSetupMode()) {
                    dismissWithResult(true, false, false, false);
                }

                // analytics tracking
                analyticsTracker.trackEvent("submission error", getString(R.string.ga_fingerprint_label), getString(R.string.ga_fingerprint_cd3));
            } else {
                // analytics tracking
                String action = FingerprintSettings.isSetupMode() ? "touch set up blocked" : "touch login blocked";
                // The raw error code is sent as the analytics label.
                analyticsTracker.trackEvent(action, errorMessage, getString(R.string.ga_fingerprint_cd3));
            }
        }
    }

    /**
     * setupSwitcherFactories must run before setState, because setStateWithMessage casts
     * mFingerprintStatusText.getCurrentView(), which is null until a factory has supplied views.
     * setupPulseAnimation must also run first, so that a state 41 or 51 can restart the pulse.
     */
    @Override
    public void onActivityCreated(final Bundle savedState) {
        super.onActivityCreated(savedState);

        setupSwitcherFactories();
        setupPulseAnimation();

        setState(initialLayoutState);

        // Only two starting states need extra work. State 30 sends a setup code when online and
        // otherwise shows the no-connection error; state 40 starts the sensor. Every other state
        // gets only the layout from setState.
        switch (initialLayoutState) {
            case 30:
                if (!NetworkUtils.isConnected()) {
                    setStateWithMessage(51, "NO_INTERNET_CONNECTION");
                } else {
                    sendVerificationCode();
                }
                break;
            case 40:
                startFingerprintListening();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps fields such as currentState and pulseRepeatCount across
        // configuration changes, while the views are inflated and bound again.
        setRetainInstance(true);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog_Alert);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fingerprint_dialog, container, false);
    }

    /**
     * Stops the sensor while the dialog is not in the foreground; onResume restarts it for the
     * listening and error states.
     */
    @Override
    public void onPause() {
        super.onPause();
        FingerprintHelper.stopListening();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listening resumes only in login mode and only in states 40, 41 or 51; in states 31, 42
        // and 60 the sensor stays off.
        if (!FingerprintSettings.isSetupMode() && isInFailedState()) {
            startFingerprintListening();
        }
    }

    /**
     * The arguments are password used, fingerprint success, fingerprint cancelled and setup
     * requested. In login mode this click counts as a fingerprint cancel; in setup mode it does
     * not.
     */
    @OnClick(R.id.button_fingerprint_negative)
    protected void onNegativeButtonClicked() {
        boolean fingerprintCancelled = !FingerprintSettings.isSetupMode();
        dismissWithResult(false, false, fingerprintCancelled, true);
    }

    /**
     * Branches are checked in order. No connection shows the error in any state. In setup mode,
     * states 51 and 30 reset to the initial state and send a new code. States 31 and 42 simply
     * dismiss. Anything else, such as 40 in login mode, is a switch to password login. Example:
     * setup mode, online, currentState 51 after INCORRECT_PIN, so the dialog resets and a fresh
     * code is generated.
     */
    @OnClick(R.id.button_fingerprint_positive)
    protected void onPositiveButtonClicked() {
        if (!NetworkUtils.isConnected()) {
            setStateWithMessage(51, "NO_INTERNET_CONNECTION");
        } else if (FingerprintSettings.isSetupMode() && (currentState == 51 || currentState == 30)) {
            setState(initialLayoutState);
            sendVerificationCode();
        } else if (currentState == 31 || currentState == 42) {
            dismiss();
        } else {
            analyticsTracker.trackEvent("clicked", getString(R.string.ga_use_password_fingerprint_label), getString(R.string.ga_fingerprint_cd3));
            dismissWithResult(true, false,  true, true);
        }
    }

    /**
     * Runs for state 30 on open and on a setup retry. The code is saved in preferences before the
     * listener is told, so a later fingerprint login reads the same value through
     * getFingerprintPin.
     */
    private void sendVerificationCode() {
        SecureRandom random = new SecureRandom();
        // The code is always six digits: nextInt(1000000) yields 0 to 999999 and "%06d" left-pads
        // with zeros, so 42 becomes "000042". The same string is stored and handed to the
        // listener, so both sides hold the same value. Locale.ROOT keeps the digits ASCII whatever
        // the device's locale.
        String verificationCode = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        getUserPreferences().setFingerprintPin(verificationCode);

        getLoginListener().onPinGenerated(verificationCode);
    }

    private void setupPulseAnimation() {
        pulseAnimatorSet = new AnimatorSet();

        // Five density-independent pixels, converted to pixels, are passed as the pulse's vertical
        // offset.
        int translateYPx = DimensionUtils.dpToPx(5);
        ObjectAnimator pulse = AnimationHelper.createPulseAnimator(mFingerprintStatusIcon, translateYPx, 70, 30);
        // Integer arithmetic gives 250 * 2 / 5 = 100 milliseconds.
        ObjectAnimator dismiss = AnimationHelper.createDismissAnimator(mFingerprintStatusIcon, 0, ANIMATION_DURATION * 2 / 5);

        pulseAnimatorSet.play(pulse).before(dismiss);
        // Trace after restartPulseAnimation: the count is 0, and start makes it 1. Each end with
        // the count below 3 starts the set again, so runs 2 and 3 follow, and the end of the third
        // run stops the loop.
        pulseAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (pulseRepeatCount < PULSE_ANIMATION_TIMES) {
                    pulseAnimatorSet.start();
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                pulseRepeatCount++;
            }
        });
    }

    /**
     * The reset is needed: without it the count would stay at 3 from the previous sequence, the
     * next start would make it 4, and the set would play only once.
     */
    private void restartPulseAnimation() {
        pulseRepeatCount = 0;
        pulseAnimatorSet.start();
    }

    /**
     * Matches ButterKnife's Setter signature. The view's index in its list is ignored, so every
     * view gets the same visibility; the Integer is unboxed for setVisibility.
     */
    private static void setViewVisibility(final View view, final Integer visibility, final int index) {
        view.setVisibility(visibility);
    }

    /**
     * A switcher's factory supplies its two child views. The null check skips setup when the
     * switcher already holds a view, so the factory and fade animations are set once per switcher
     * instance.
     */
    private void setupSwitcherFactories() {
        if (mFingerprintStatusIcon.getCurrentView() == null) {
            mFingerprintStatusIcon.setFactory(this::createImageView);
            AnimationHelper.setFadeAnimations(mFingerprintStatusIcon, 0f, 1f, ANIMATION_DURATION);
        }

        if (mFingerprintStatusText.getCurrentView() == null) {
            mFingerprintStatusText.setFactory(this::createTextView);
            AnimationHelper.setFadeAnimations(mFingerprintStatusText, 0f, 1f, ANIMATION_DURATION);
        }
    }

    /**
     * FrameLayout params are used because ImageSwitcher is a FrameLayout; MATCH_PARENT lets each
     * icon fill it.
     */
    private View createImageView() {
        ImageView myView = new ImageView(getContext());
        myView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return myView;
    }

    private View createTextView() {
        return new TextView(getContext());
    }

    /**
     * Registers a new callback with FingerprintHelper on each call. A match while offline shows
     * the no-connection error and listens again. A match while online sends the stored code and
     * the web view URL to the login listener.
     */
    private void startFingerprintListening() {
        FingerprintHelper.startListening(new FingerprintCallback() {
            @Override
            public void onAuthenticationSucceeded(int fingerprintScannerId) {
                if (!NetworkUtils.isConnected()) {
                    setStateWithMessage(51, "NO_INTERNET_CONNECTION");
                    startFingerprintListening();
                } else {
                    // The loading state hides the fingerprint container before the login call, so
                    // the sensor prompt and the progress bar are never shown together.
                    setState(60);
                    getLoginListener().loginWithPin(getUserPreferences().getFingerprintPin(), currentWebViewUrl);
                }
            }

            @Override
            public void onAuthenticationFailed(FingerprintErrorType type, boolean willRetry, CharSequence message, int code, int extraCode) {
                // A lockout moves to the disabled layout and closes the dialog as a switch to
                // password, with no setup request. Any other failure shows the not-recognised
                // status in state 41.
                if (type == FingerprintErrorType.LOCKED_OUT) {
                    setState(42);
                    analyticsTracker.trackEvent("clicked", getString(R.string.ga_use_password_fingerprint_label), getString(R.string.ga_fingerprint_cd3));
                    dismissWithResult(true, false,  false, false);
                } else {
                    setState(41);
                }
            }
        });
    }

    /**
     * Delegates to the base class unchanged.
     */
    @Override
    protected void dismissWithResult(Boolean wasPasswordUsed, Boolean wasFingerprintSuccess, Boolean wasFingerprintCancelled, boolean isSetupRequested) {
        super.dismissWithResult(wasPasswordUsed, wasFingerprintSuccess, wasFingerprintCancelled, isSetupRequested);
    }

    /**
     * True for states 40, 41 and 51, the ones in which onResume restarts the sensor; this covers
     * awaiting touch as well as the two error states.
     */
    private boolean isInFailedState() {
        return currentState == 40
                || currentState == 41
                || currentState == 51;
    }

    /**
     * Twelve codes count as retryable. ACCOUNT_LOCKED, ACCOUNT_PENDING_PASSWORD_CHANGE,
     * INVALID_USERNAME, UNAUTHORIZED_ACCOUNT and any unknown code do not. Matching is exact and
     * case-sensitive, and errorMessage must not be null because equals is called on it.
     */
    private boolean isRetryableError(String errorMessage) {
        return errorMessage.equals("INCORRECT_PIN")
                || errorMessage.equals("EXPIRED_PIN_FOUND")
                || errorMessage.equals("SESSION_MISMATCH")
                || errorMessage.equals("PIN_DELETED")
                || errorMessage.equals("INVALID_SESSION")
                || errorMessage.equals("INTERNAL_ERROR")
                || errorMessage.equals("INPUT_VALIDATION_ERROR")
                || errorMessage.equals("INCORRECT_PIN_THRESHOLD_EXCEEDED")
                || errorMessage.equals("NO_INTERNET_CONNECTION")
                || errorMessage.equals("UNRECOGNIZED_DEVICE")
                || errorMessage.equals("GENERIC_ERROR")
                || errorMessage.equals("INVALID_PIN");
    }

    /**
     * Used for states that carry no error code.
     */
    private void setState(int newState) {
        setStateWithMessage(newState, null);
    }

    /**
     * Order is visibility, then texts (skipped for 60, which keeps the current texts while the
     * progress bar shows), then icon and colour. Colour comes after updateTexts because
     * TextSwitcher.setText switches to its other child, so getCurrentView then returns the view
     * holding the new text. getDialog() must be non-null for states 40, 41, 51 and 31.
     */
    private void setStateWithMessage(int newState, String errorMessage) {
        currentState = newState;

        updateViewVisibility(newState, errorMessage);

        if (newState != 60) {
            updateTexts(newState, errorMessage);
        }

        switch (newState) {
            case 40:
                mFingerprintStatusIcon.setImageResource(R.drawable.ic_fingerprint_sensor);
                ((TextView) mFingerprintStatusText.getCurrentView()).setTextColor(ContextCompat.getColor(getDialog().getContext(), R.color.fingerprint_touch_sensor_color));
                // Each entry into state 40 records a started event.
                analyticsTracker.trackEvent("started", getString(R.string.ga_fingerprint_label), getString(R.string.ga_fingerprint_cd3));
                break;
            case 41:
            case 51:
                mFingerprintStatusIcon.setImageResource(R.drawable.ic_fingerprint_error);
                ((TextView) mFingerprintStatusText.getCurrentView()).setTextColor(ContextCompat.getColor(getDialog().getContext(), R.color.fingerprint_status_error_color));
                // Both error states restart the pulse, so the error icon plays the sequence three
                // times.
                restartPulseAnimation();
                break;
            case 31:
                mFingerprintStatusIcon.setImageResource(R.drawable.ic_fingerprint_activated);
                ((TextView) mFingerprintStatusText.getCurrentView()).setTextColor(ContextCompat.getColor(getDialog().getContext(), R.color.fingerprint_success_color));
                break;
            default:
                break;
        }
    }

    /**
     * Each case first sets the status group and then hides single views, so the later calls win.
     * Example for 31: all seven status views become visible, then the content text and negative
     * button are hidden, leaving the title, container, icon, status text and positive button.
     */
    private void updateViewVisibility(int state, String errorMessage) {
        switch(state) {
            // Only the container and progress bar change here; the title, content and buttons keep
            // their current visibility.
            case 60:
                mFingerprintContainerLayout.setVisibility(View.GONE);
                mFingerprintProgressBar.setVisibility(View.VISIBLE);
                break;
            case 31:
                mFingerprintProgressBar.setVisibility(View.GONE);
                ViewCollections.set(mStatusDialogViews, visibilitySetter, View.VISIBLE);
                mFingerprintContentText.setVisibility(View.GONE);
                mFingerprintNegativeButton.setVisibility(View.GONE);
                break;
            case 51:
                mFingerprintProgressBar.setVisibility(View.GONE);
                ViewCollections.set(mStatusDialogViews, visibilitySetter, View.VISIBLE);

                // In setup mode a non-retryable error removes the positive button, leaving the
                // negative button, which updateTexts relabels OK, as the only button.
                if(FingerprintSettings.isSetupMode() && !isRetryableError(errorMessage)) {
                    mFingerprintPositiveButton.setVisibility(View.GONE);
                }
                break;
            // Unlike 31, 51 and 40, this case leaves the progress bar untouched.
            case 41:
                ViewCollections.set(mStatusDialogViews, visibilitySetter, View.VISIBLE);
                break;
            case 40:
                mFingerprintProgressBar.setVisibility(View.GONE);
                ViewCollections.set(mStatusDialogViews, visibilitySetter, View.VISIBLE);
                break;
            // Status views are hidden before the default views are shown. Because the default list
            // is a subset, the shared views end up visible, and only the icon, status text and
            // negative button stay gone. Clearing animations stops any fade still running on the
            // switchers.
            case 42:
                ViewCollections.set(mStatusDialogViews, visibilitySetter, View.GONE);
                ViewCollections.set(mDefaultDialogViews, visibilitySetter, View.VISIBLE);
                mFingerprintStatusIcon.clearAnimation();
                mFingerprintStatusText.clearAnimation();
                break;
            default:
                // Do nothing
                break;
        }
    }

    /**
     * Only the states below change text; other states keep whatever text is already set.
     */
    private void updateTexts(int state, String errorMessage) {
        switch (state) {
            case 40:
                mFingerprintTitleText.setText(R.string.login_fingerprint_title);
                // The content resource is a format string that receives the stored username.
                mFingerprintContentText.setText(String.format(getString(R.string.login_fingerprint_content),
                        getUserPreferences().getUsername()));
                mFingerprintStatusText.setText(getString(R.string.login_fingerprint_touch_sensor_status));
                mFingerprintNegativeButton.setText(R.string.login_fingerprint_cancel);
                mFingerprintPositiveButton.setText(R.string.login_fingerprint_use_password);
                break;
            case 41:
                mFingerprintStatusText.setText(getString(R.string.login_fingerprint_not_recognised_status));
                break;
            case 42:
                mFingerprintTitleText.setText(R.string.login_fingerprint_error_title);
                mFingerprintContentText.setText(String.format(getString(R.string.two_newlines_between_strings),
                        getString(R.string.login_fingerprint_sensor_disable),
                        getString(R.string.login_fingerprint_go_to_az_menu)));
                mFingerprintPositiveButton.setText(R.string.login_button_ok);
                break;
            case 51:
                mFingerprintTitleText.setText(FingerprintSettings.isSetupMode() ? R.string.setup_fingerprint_title : R.string.login_fingerprint_title);
                mFingerprintContentText.setText(getErrorContent(errorMessage));
                mFingerprintStatusText.setText(getErrorStatus(errorMessage));

                // In setup mode a retryable code puts Retry on the positive button, which
                // onPositiveButtonClicked handles by resending a code; any other code in setup
                // mode relabels the negative button OK. In login mode the button texts are left as
                // they were.
                if (FingerprintSettings.isSetupMode() && isRetryableError(errorMessage)) {
                    mFingerprintPositiveButton.setText(R.string.action_retry);
                } else if (FingerprintSettings.isSetupMode()) {
                    mFingerprintNegativeButton.setText(R.string.login_button_ok);
                }
                break;
            case 31:
                mFingerprintTitleText.setText(R.string.login_fingerprint_activated_title);
                mFingerprintStatusText.setText(getString(R.string.login_fingerprint_success_activated_status));
                mFingerprintPositiveButton.setText(R.string.login_button_ok);
                break;
            default:
                break;
        }
    }

    /**
     * Maps an error code to the content text, choosing the setup or login variant. Unknown codes
     * fall to the generic text, and a null code throws, as any switch on a String does.
     */
    private CharSequence getErrorContent(String errorMessage) {
        switch (errorMessage) {
            case "ACCOUNT_LOCKED":
                return FingerprintSettings.isSetupMode()
                        ? getString(R.string.setup_fingerprint_account_locked_error_content)
                        : getString(R.string.login_fingerprint_account_locked_error_content);
            case "ACCOUNT_PENDING_PASSWORD_CHANGE":
                return FingerprintSettings.isSetupMode()
                        ? getString(R.string.setup_fingerprint_password_change_error_content)
                        : getString(R.string.login_fingerprint_password_change_error_content);
            case "EXPIRED_PIN_FOUND":
                return FingerprintSettings.isSetupMode()
                        ? getString(R.string.setup_fingerprint_expired_error_content)
                        : getString(R.string.login_fingerprint_expired_error_content);
            case "INCORRECT_PIN":
                return FingerprintSettings.isSetupMode()
                        ? getString(R.string.setup_fingerprint_incorrect_error_content)
                        : getString(R.string.login_fingerprint_incorrect_error_content);
            case "INCORRECT_PIN_THRESHOLD_EXCEEDED":
                return FingerprintSettings.isSetupMode()
                        ? getString(R.string.setup_fingerprint_threshold_exceeded_error_content)
                        : getString(R.string.login_fingerprint_threshold_exceeded_error_content);
            case "INPUT_VALIDATION_ERROR":
                return FingerprintSettings.isSetupMode()
                        ? getString(R.string.setup_fingerprint_input_validation_error_content)
                        : getString(R.string.login_fingerprint_input_validation_error_content);
            case "INTERNAL_ERROR":
                return FingerprintSettings.isSetupMode()
                        ? getString(R.string.setup_fingerprint_internal_error_content)
                        : getString(R.string.login_fingerprint_internal_error_content);
            case "INVALID_PIN":
                return FingerprintSettings.isSetupMode()
                        ? getString(R.string.setup_fingerprint_invalid_error_content)
                        : getString(R.string.login_fingerprint_invalid_error_content);
            case "INVALID_SESSION":
                return FingerprintSettings.isSetupMode()
                        ? getString(R.string.setup_fingerprint_invalid_session_error_content)
                        : getString(R.string.login_fingerprint_invalid_session_error_content);
            case "INVALID_USERNAME":
                return FingerprintSettings.isSetupMode()
                        ? getString(R.string.setup_fingerprint_invalid_username_error_content)
                        : getString(R.string.login_fingerprint_invalid_username_error_content);
            case "NO_INTERNET_CONNECTION":
                return FingerprintSettings.isSetupMode()
                        ? getString(R.string.setup_fingerprint_no_connection_error_content)
                        : getString(R.string.login_fingerprint_no_connection_error_content);
            case "PIN_DELETED":
                return FingerprintSettings.isSetupMode()
                        ? getString(R.string.setup_fingerprint_deleted_error_content)
                        : getString(R.string.login_fingerprint_deleted_error_content);
            case "SESSION_MISMATCH":
                return FingerprintSettings.isSetupMode()
                        ? getString(R.string.setup_fingerprint_session_mismatch_error_content)
                        : getString(R.string.login_fingerprint_session_mismatch_error_content);
            case "UNAUTHORIZED_ACCOUNT":
                // This message is a format string filled with the entity_name string.
                return FingerprintSettings.isSetupMode()
                        ? String.format(getString(R.string.setup_fingerprint_unauthorized_account_error_content), getString(R.string.entity_name))
                        : String.format(getString(R.string.login_fingerprint_unauthorized_account_error_content), getString(R.string.entity_name));
            case "UNRECOGNIZED_DEVICE":
                return FingerprintSettings.isSetupMode()
                        ? getString(R.string.setup_fingerprint_unrecognized_device_error_content)
                        : getString(R.string.login_fingerprint_unrecognized_device_error_content);
            default:
                return FingerprintSettings.isSetupMode()
                        ? getString(R.string.setup_fingerprint_generic_error_content)
                        : getString(R.string.login_fingerprint_generic_error_content);
        }
    }

    /**
     * Same code-to-text mapping as getErrorContent, for the text shown in the status switcher.
     */
    private CharSequence getErrorStatus(String errorMessage) {
        switch (errorMessage) {
            case "ACCOUNT_LOCKED":
                return FingerprintSettings.isSetupMode()
                        ? getString(R.string.setup_fingerprint_account_locked_error_status)
                        : getString(R.string.login_fingerprint_account_locked_error_status);
            case "ACCOUNT_PENDING_PASSWORD_CHANGE":
                return FingerprintSettings.isSetupMode()
                        ? getString(R.string.setup_fingerprint_password_change_error_status)
                        : getString(R.string.login_fingerprint_password_change_error_status);
            case "EXPIRED_PIN_FOUND":
                return FingerprintSettings.isSetupMode()
                        ? getString(R.string.setup_fingerprint_expired_error_status)
                        : getString(R.string.login_fingerprint_expired_error_status);
            case "INCORRECT_PIN":
                return FingerprintSettings.isSetupMode()
                        ? getString(R.string.setup_fingerprint_incorrect_error_status)
                        : getString(R.string.login_fingerprint_incorrect_error_status);
            case "INCORRECT_PIN_THRESHOLD_EXCEEDED":
                return FingerprintSettings.isSetupMode()
                        ? getString(R.string.setup_fingerprint_threshold_exceeded_error_status)
                        : getString(R.string.login_fingerprint_threshold_exceeded_error_status);
            case "INPUT_VALIDATION_ERROR":
                return FingerprintSettings.isSetupMode()
                        ? getString(R.string.setup_fingerprint_input_validation_error_status)
                        : getString(R.string.login_fingerprint_input_validation_error_status);
            case "INTERNAL_ERROR":
                return FingerprintSettings.isSetupMode()
                        ? getString(R.string.setup_fingerprint_internal_error_status)
                        : getString(R.string.login_fingerprint_internal_error_status);
            case "INVALID_PIN":
                return FingerprintSettings.isSetupMode()
                        ? getString(R.string.setup_fingerprint_invalid_error_status)
                        : getString(R.string.login_fingerprint_invalid_error_status);
            case "INVALID_SESSION":
                return FingerprintSettings.isSetupMode()
                        ? getString(R.string.setup_fingerprint_invalid_session_error_status)
                        : getString(R.string.login_fingerprint_invalid_session_error_status);
            case "INVALID_USERNAME":
                return FingerprintSettings.isSetupMode()
                        ? getString(R.string.setup_fingerprint_invalid_username_error_status)
                        : getString(R.string.login_fingerprint_invalid_username_error_status);
            case "NO_INTERNET_CONNECTION":
                return FingerprintSettings.isSetupMode()
                        ? getString(R.string.setup_fingerprint_no_connection_error_status)
                        : getString(R.string.login_fingerprint_no_connection_error_status);
            case "PIN_DELETED":
                return FingerprintSettings.isSetupMode()
                        ? getString(R.string.setup_fingerprint_deleted_error_status)
                        : getString(R.string.login_fingerprint_deleted_error_status);
            case "SESSION_MISMATCH":
                return FingerprintSettings.isSetupMode()
                        ? getString(R.string.setup_fingerprint_session_mismatch_error_status)
                        : getString(R.string.login_fingerprint_session_mismatch_error_status);
            case "UNAUTHORIZED_ACCOUNT":
                // Unlike the content text, this status string is used as it is, without the entity
                // name.
                return FingerprintSettings.isSetupMode()
                        ? getString(R.string.setup_fingerprint_unauthorized_account_error_status)
                        : getString(R.string.login_fingerprint_unauthorized_account_error_status);
            case "UNRECOGNIZED_DEVICE":
                return FingerprintSettings.isSetupMode()
                        ? getString(R.string.setup_fingerprint_unrecognized_device_error_status)
                        : getString(R.string.login_fingerprint_unrecognized_device_error_status);
            default:
                return FingerprintSettings.isSetupMode()
                        ? getString(R.string.setup_fingerprint_generic_error_status)
                        : getString(R.string.login_fingerprint_generic_error_status);
        }
    }

    /**
     * Lets ViewCollections.set apply one visibility to a whole list. As a field initialiser it is
     * assigned during construction, before any lifecycle method uses it.
     */
    private final Setter<View, Integer> visibilitySetter = FingerprintLoginDialogFragment::setViewVisibility;
}
