package com.dalribex.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import biometric.FingerprintHelper;
import butterknife.ButterKnife;
import butterknife.Unbinder;
import core.LoginSessionHelper;
import di.FragmentComponent;
import navigation.WrapperCallbacks;
import pc.BaseApplication;

/**
 * The base of the PIN and fingerprint login dialogs: reads the arguments, injects the dialog,
 * binds its views, owns the presenter that talks to the sign-in server, and reports results to
 * the host activity through {@link WrapperCallbacks#onNativeResult(int, int, List)}.
 *
 * <p>Results sent to the host: RESULT_CANCELED with an empty list when a dialog closes with no
 * result; RESULT_OK with [result] for {@link #dismissWith}; RESULT_OK with [true] when a PIN or
 * fingerprint setup completes; RESULT_OK with [password used, fingerprint success, fingerprint
 * cancelled, setup requested] for {@link #dismissWithResult}; {@link #RESULT_LOGIN_SUCCESS} with
 * [true] after a successful login, which also reloads the wrapper.
 */
public abstract class BaseLoginDialogFragment extends DialogFragment {

    /** The page gets the result list and the wrapper reloads with the new session. */
    public static final int RESULT_LOGIN_SUCCESS = 2;

    protected int requestCode;
    protected int initialLayoutState;
    /**
     * Both fields hold the same argument, set together in onCreate.
     */
    protected String mCurrentWebviewUrl;
    protected String currentWebViewUrl;

    @Inject
    LoginSessionHelper loginSession;

    private PinLoginPresenter presenter;
    private Unbinder unbinder;

    /**
     * Injects the dialog's own fields (and this base's) with the app's fragment component.
     */
    protected abstract void injectComponent(FragmentComponent component);

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Must run before onCreate, which passes loginSession to the presenter.
        injectComponent(((BaseApplication) context.getApplicationContext()).appComponent().fragmentComponent());
        // Gives FingerprintHelper its context before any dialog starts listening.
        FingerprintHelper.initialize(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing arguments read as 0 and null, which isPinSupported treats as neither setup nor
        // login.
        final Bundle arguments = getArguments() != null ? getArguments() : Bundle.EMPTY;
        requestCode = arguments.getInt("KEY_REQUEST_CODE");
        initialLayoutState = arguments.getInt("KEY_INITIAL_LAYOUT_STATE");
        mCurrentWebviewUrl = arguments.getString("KEY_CURRENT_WEBVIEW_URL");
        currentWebViewUrl = mCurrentWebviewUrl;

        // onCreate follows onAttach, so requireContext and the injected loginSession are
        // available. The presenter lives as long as this fragment.
        presenter = new PinLoginPresenter(requireContext(), this, loginSession);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        unbinder = ButterKnife.bind(this, view);
    }

    @Override
    public void onDestroyView() {
        // Null when no view was bound, for example when onViewCreated never ran.
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        super.onDestroyView();
    }

    /**
     * The presenter that sends PINs to the sign-in server.
     */
    protected PinLoginListener getPresenter() {
        return presenter;
    }

    /**
     * Where a dialog hands a PIN or a generated fingerprint code: the presenter.
     */
    protected PinLoginListener getLoginListener() {
        return presenter;
    }

    protected LoginSessionHelper getLoginSession() {
        return loginSession;
    }

    protected LoginSessionHelper getUserPreferences() {
        return loginSession;
    }

    /**
     * The PIN dialog runs its PIN flow only when opened in a state that takes a PIN: setup (10)
     * or login (20).
     */
    protected boolean isPinSupported() {
        return initialLayoutState == 10 || initialLayoutState == 20;
    }

    protected void setLoginMethod(String method) {
        loginSession.setLoginMethod(method);
    }

    /**
     * Tells the page that the PIN setup completed; the dialog stays open on its activated state.
     */
    public void onPinSetupComplete() {
        // RESULT_OK with [true], the same result that onFingerprintSuccess sends.
        sendResult(Activity.RESULT_OK, Collections.singletonList(true));
    }

    /**
     * Tells the page that the fingerprint setup completed; the dialog stays open on its activated
     * state.
     */
    public void onFingerprintSuccess() {
        sendResult(Activity.RESULT_OK, Collections.singletonList(true));
    }

    /**
     * A fingerprint request failed with no error code; the fingerprint dialog shows it.
     */
    public void onFingerprintFailure() {
    }

    /**
     * A fingerprint request failed with a server error code; the fingerprint dialog shows it.
     */
    public void onFingerprintError(String errorCode) {
    }

    /**
     * The sign-in server answered with an error code. The PIN dialog shows it; for the fingerprint
     * dialog it is a fingerprint error.
     */
    public void onPinError(String errorCode) {
        // A subclass that overrides only onFingerprintError still hears server errors.
        onFingerprintError(errorCode);
    }

    /**
     * The request failed with no answer from the sign-in server. The PIN dialog shows a generic
     * error; for the fingerprint dialog it is a fingerprint failure.
     */
    public void onError() {
        // A subclass that overrides only onFingerprintFailure still hears failures with no answer.
        onFingerprintFailure();
    }

    /**
     * The login succeeded: the dialog closes and the page hears of it.
     */
    public void onLoginSuccess() {
        // Sent before the dismiss, while the fragment is still attached to its activity.
        sendResult(RESULT_LOGIN_SUCCESS, Collections.singletonList(true));
        // The answer can arrive after the activity saved its state, when a plain dismiss would
        // throw.
        dismissAllowingStateLoss();
    }

    /**
     * Which login and setup options remain after a server answer; those switched off are off in
     * the session. Without fingerprint login the stored fingerprint code is forgotten; with neither
     * PIN nor fingerprint login left (the server deleted this device's PIN), the login method is
     * cleared too, so the next native login starts with a setup.
     */
    protected void setAvailableOptions(boolean pinLogin, boolean fingerprintLogin, boolean pinSetup, boolean fingerprintSetup) {
        // Null forgets the stored fingerprint code.
        if (!fingerprintLogin) {
            loginSession.setFingerprintPin(null);
        }
        // For example, (false, false, true, true) clears both the code and the login method.
        if (!pinLogin && !fingerprintLogin) {
            loginSession.setLoginMethod(null);
        }
    }

    /**
     * Sends the result (none when null) to the host and, with dismissDialog, closes the dialog.
     */
    protected void dismissWith(Boolean result, boolean dismissDialog) {
        if (result == null) {
            // An empty list with RESULT_CANCELED lets the page tell "closed with no answer" apart
            // from [false].
            sendResult(Activity.RESULT_CANCELED, Collections.emptyList());
        } else {
            sendResult(Activity.RESULT_OK, Collections.singletonList(result));
        }
        if (dismissDialog) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Closes the dialog and sends the host how it ended.
     */
    protected void dismissWithResult(Boolean wasPasswordUsed, Boolean wasFingerprintSuccess,
                                     Boolean wasFingerprintCancelled, boolean isSetupRequested) {
        // Arrays.asList keeps nulls, so null arguments reach the page as null entries.
        sendResult(Activity.RESULT_OK,
                Arrays.asList(wasPasswordUsed, wasFingerprintSuccess, wasFingerprintCancelled, isSetupRequested));
        dismissAllowingStateLoss();
    }

    /**
     * Closes a dialog that ended without a fingerprint success.
     */
    protected void handleDismiss(boolean wasPasswordUsed, boolean wasFingerprintCancelled, boolean isSetupRequested) {
        // The fingerprint-success slot is always false here.
        dismissWithResult(wasPasswordUsed, false, wasFingerprintCancelled, isSetupRequested);
    }

    private void sendResult(int resultCode, List<?> result) {
        // When the activity is not a WrapperCallbacks, or the fragment is detached, the result is
        // dropped.
        if (getActivity() instanceof WrapperCallbacks) {
            ((WrapperCallbacks) requireActivity()).onNativeResult(requestCode, resultCode, result);
        }
    }
}
