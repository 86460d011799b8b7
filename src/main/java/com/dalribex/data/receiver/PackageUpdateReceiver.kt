package com.dalribex.data.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dalribex.ui.StartupActivity

/**
 * This will launch the startup activity when the app package has been replaced.
 */
class PackageUpdateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Build flavour check
        val isSupportedFlavor = "alfresco" == "alfresco"
        val isUpdated = Intent.ACTION_MY_PACKAGE_REPLACED == intent.action

        // Only a replacement of this app's own package starts the activity; other broadcasts are
        // ignored.
        if (isSupportedFlavor && isUpdated) {
            val packageIntent = Intent(context, StartupActivity::class.java).apply {
                // A new task is required because a receiver context has no activity task, and
                // single-top avoids stacking a second copy.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            context.startActivity(packageIntent)
        }
    }

}
