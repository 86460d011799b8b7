package com.dalribex.data.service;

import android.app.IntentService;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;

import com.google.android.gms.tasks.Tasks;

import push.PushRegistrar;

/**
 * Intent service that fetches the Firebase token in the background and registers it for push.
 */
public final class FirebaseRegistrationIntentService extends IntentService {
    /**
     * Constructs FirebaseRegistrationIntentService.
     */
    public FirebaseRegistrationIntentService() {
        // The simple class name becomes the worker thread's name.
        super(FirebaseRegistrationIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String token = fetchToken();
        // A null token means fetching failed, so nothing is sent to PushRegistrar.
        if (token != null) {
            PushRegistrar.register(
                    "YOUR_APP_ID",
                    "com.example.sportsbook",
                    token,
                    null,
                    null
            );
        }
    }

    /**
     * Returns firebase application dependent push token.
     *
     * @return push token or null if error appears
     */
    private String fetchToken() {
        String token = null;

        try {
            // Blocks this worker thread until the token task completes, which onHandleIntent
            // permits because IntentService runs it off the main thread.
            token = Tasks.await(FirebaseMessaging.getInstance().getToken());
        } catch (final Exception e) {
            // Any failure leaves the token null, so registration is skipped
        }

        return token;
    }
}
