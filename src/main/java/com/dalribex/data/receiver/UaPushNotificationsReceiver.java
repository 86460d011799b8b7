/*
 * Handles an opened Airship notification by saving its push bundle into the app's PushPreferences
 * and then bringing MainActivity forward. The bundle is stored first, so it is already in
 * preferences when the activity starts.
 */
package com.dalribex.data.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalribex.AppContainer;
import com.dalribex.common.preferences.PushPreferences;
import com.dalribex.ui.MainActivity;
import com.urbanairship.AirshipReceiver;

public final class UaPushNotificationsReceiver extends AirshipReceiver {

    @Override
    protected boolean onNotificationOpened(Context context, AirshipReceiver.NotificationInfo info) {
        storeBundle(context, info.getMessage().getPushBundle());
        startMainActivity(context);
        // Returning true tells Airship that this receiver has handled the open itself.
        return true;
    }

    private void storeBundle(final Context context,
                             final Bundle bundle) {
        PushPreferences pushPreferences = getPushPreferences(context);
        if (!bundle.equals(pushPreferences.getPushBundle())) {
            pushPreferences.setPushBundle(bundle);
        }
    }

    private PushPreferences getPushPreferences(final Context context) {
        // The application object must be an AppContainer, or this cast throws.
        return ((AppContainer) context.getApplicationContext()).getAppComponent()
                                                               .getPushPreferences();
    }

    private void startMainActivity(final Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is required because a receiver context is not an Activity. SINGLE_TOP reuses a
        // MainActivity already at the top of the task instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
