package com.dalribex.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.betfair.sportsbook.R;
import com.dalribex.login.model.AuthenticationDetails;
import com.dalribex.login.model.PinHashData;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import config.ServerConfig;
import core.LoginSessionHelper;
import mg.ErrorLogger;
import network.NetworkUtils;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import settings.FingerprintSettings;

/**
 * Sends PINs to the sign-in server for the login dialogs. Each request carries a {@link PinHashData}
 * (the SHA-256 of PIN and device id, never the PIN itself) as JSON, is made off the main thread, and
 * its {@link AuthenticationDetails} status comes back to the dialog on the main thread: setup
 * complete, login success, or the status as an error code.
 */
public class PinLoginPresenter implements PinLoginListener {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();
    /**
     * A single thread, so requests run one at a time in the order sent.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "pin-login");
        // A daemon thread, so a pending request never keeps the JVM running.
        thread.setDaemon(true);
        return thread;
    });

    private static final String PREFERENCES = "pin_login";
    private static final String KEY_DEVICE_IDENTIFIER = "device_identifier";

    /**
     * Picks the dialog callback that an OK status leads to.
     */
    private static final int PIN_SETUP = 1;
    private static final int FINGERPRINT_SETUP = 2;
    private static final int LOGIN = 3;

    private final Context context;
    private final BaseLoginDialogFragment view;
    private final LoginSessionHelper loginSession;
    /**
     * Answers are posted here, so dialog callbacks run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Moshi moshi = new Moshi.Builder().build();

    public PinLoginPresenter(Context context, BaseLoginDialogFragment view, LoginSessionHelper loginSession) {
        // Application context, because it is used on the worker thread after the dialog may be
        // gone.
        this.context = context.getApplicationContext();
        this.view = view;
        this.loginSession = loginSession;
    }

    /**
     * Registers the PIN for this device; the dialog hears onPinSetupComplete or the error code.
     */
    public void setupPin(String pin) {
        send("pin/setup", pin, null, PIN_SETUP);
    }

    /**
     * Registers the fingerprint setup's code as this device's PIN; the dialog hears
     * onFingerprintSuccess or the error code.
     */
    @Override
    public void onPinGenerated(String code) {
        // Same endpoint as setupPin; only the callback on OK differs.
        send("pin/setup", code, null, FINGERPRINT_SETUP);
    }

    /**
     * Logs in with the PIN; on success the dialog closes and the page hears of it.
     */
    @Override
    public void loginWithPin(String pin, String url) {
        send("pin/login", pin, url, LOGIN);
    }

    private void send(final String path, final String pin, final String url, final int request) {
        // Offline requests are not sent. The status still goes through deliver, so the dialog
        // hears it on the main thread.
        if (!NetworkUtils.isConnected()) {
            deliver(request, AuthenticationDetails.NO_INTERNET_CONNECTION);
            return;
        }

        // The fingerprint settings' token wins over the session's token. Both are read on the
        // calling thread, before the task runs.
        final String sessionToken = FingerprintSettings.getSessionToken() != null
                ? FingerprintSettings.getSessionToken() : loginSession.getToken();
        // For example, baseUrl + "pin/login". baseUrl must end with a slash.
        final String endpoint = ServerConfig.baseUrl(context) + path;

        EXECUTOR.execute(() -> {
            String status;
            try {
                // Redirect method GET only when a redirect URL is given. Setup requests send
                // neither field.
                final PinHashData data = new PinHashData.Builder()
                        .withPin(pin)
                        .withDeviceIdentifier(getDeviceIdentifier())
                        .withRedirectUrl(url)
                        .withApplicationId(context.getPackageName())
                        .withSessionToken(sessionToken)
                        .withProduct(context.getString(R.string.pin_login_product))
                        .withRedirectMethod(url == null ? null : "GET")
                        .build();
                status = post(endpoint, data.toFieldMap());
            } catch (IOException | RuntimeException e) {
                // Any failure, including a malformed answer, is logged and becomes a null status,
                // shown as a generic error.
                ErrorLogger.log(e);
                status = null;
            }
            // Always reached, so the dialog hears exactly one outcome per request.
            deliver(request, status);
        });
    }

    /**
     * Posts the fields as JSON and returns the answer's authentication status.
     */
    private String post(String endpoint, Map<String, Object> fields) throws IOException {
        final JsonAdapter<Map<String, Object>> mapAdapter =
                moshi.adapter(Types.newParameterizedType(Map.class, String.class, Object.class));
        final Request request = new Request.Builder()
                .url(endpoint)
                .post(RequestBody.create(mapAdapter.toJson(fields), JSON))
                .build();

        // A blocking call, made on the executor thread. The response is closed on every path.
        try (Response response = HTTP_CLIENT.newCall(request).execute()) {
            final ResponseBody body = response.body();
            final String text = body == null ? "" : body.string();
            // The body is parsed whatever the HTTP status, so an error answer with a JSON body
            // still yields its status.
            if (text.isEmpty()) {
                throw new IOException("Sign-in server answered " + response.code() + " with no body");
            }
            final AuthenticationDetails details = moshi.adapter(AuthenticationDetails.class).fromJson(text);
            if (details == null) {
                throw new IOException("Sign-in server answered " + response.code() + " with null");
            }
            // A null status is reported to the dialog as a generic failure.
            return details.getAuthenticationStatus();
        }
    }

    /**
     * On the main thread, while the dialog is still added: OK completes the request, any other
     * status is the dialog's error code, and no status at all is a generic failure.
     */
    private void deliver(final int request, final String status) {
        mainHandler.post(() -> {
            // Drops answers for a dialog that is closed or detached.
            if (!view.isAdded()) {
                return;
            }
            if (status == null) {
                view.onError();
            } else if (!AuthenticationDetails.OK.equals(status)) {
                view.onPinError(status);
            } else if (request == PIN_SETUP) {
                view.onPinSetupComplete();
            } else if (request == FINGERPRINT_SETUP) {
                view.onFingerprintSuccess();
            } else {
                view.onLoginSuccess();
            }
        });
    }

    /**
     * The device's id, or, where the platform gives none, one made once and kept for this app.
     */
    private String getDeviceIdentifier() {
        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null or empty, so a kept id is used then.
        if (androidId != null && !androidId.isEmpty()) {
            return androidId;
        }

        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String identifier = preferences.getString(KEY_DEVICE_IDENTIFIER, null);
        if (identifier == null) {
            // Made once and kept, so later requests from this install send the same id.
            identifier = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_DEVICE_IDENTIFIER, identifier).apply();
        }
        return identifier;
    }
}
