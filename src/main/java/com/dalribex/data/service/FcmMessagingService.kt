/*
 * Receives Firebase push messages and new tokens. Each message's data map is copied into a Bundle
 * and then takes one of three paths. Adobe payloads are built into a notification on the IO
 * dispatcher and posted under their message id. Messages the builder does not support go to
 * PushMessageHandler. All others become a notification and a summary posted through
 * NotificationManager. New tokens are saved through the app's settings manager and passed to
 * AppsFlyer.
 */
package com.dalribex.data.service

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import adobe.AdobeNotificationBuilder
import pc.BaseApplication
import com.appsflyer.AppsFlyerLib
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mg.ErrorLogger
import messaging.PushMessageHandler
import notification.NotificationHelper
import notification.PushNotificationBuilder
import push.PushTypeResolver
import core.LoginSessionHelper
import kotlin.coroutines.CoroutineContext

class FcmMessagingService : FirebaseMessagingService(), CoroutineScope {

    /**
     * The service is its own scope, so each launch here starts on the main thread, and this
     * context holds no Job that could cancel them.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main


    /**
     * Casts the context to BaseApplication, so the caller must pass the application context, as
     * onNewToken does.
     */
    private fun getSettingsManager(context: Context): LoginSessionHelper =
        (context as BaseApplication).appComponent.settingsManager

    /**
     * Creates [Bundle] from [RemoteMessage]
     */
    private fun RemoteMessage.toBundle(): Bundle {
        val remoteMessage = this
        return Bundle().apply {
            // Every data value is stored as a String under its own key, so the payload lookups
            // below give a string, or null when the key is absent.
            remoteMessage.data.forEach { entry ->
                putString(entry.key, entry.value)
            }
        }
    }

    companion object {
        private const val ADOBE_PAYLOAD_MESSAGE_ID = "_mId"
        private const val ADOBE_PAYLOAD_MESSAGE_KEY = "_msg"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        remoteMessage.also { message ->

            val dataBundle = message.toBundle()

            val adobePayloadMessageId = dataBundle[ADOBE_PAYLOAD_MESSAGE_ID]?.toString()
            val adobePayloadDataId = dataBundle["_dId"]?.toString()
            val adobePayloadMessage = dataBundle[ADOBE_PAYLOAD_MESSAGE_KEY]?.toString()

            //Handle adobe payloads first.
            if (PushTypeResolver.isAdobePayload(adobePayloadDataId, adobePayloadMessageId)) {
                // The let block runs only when the message text is present. Because launch returns
                // a Job, the also below then returns at once, and a missing text falls through to
                // the error log.
                adobePayloadMessage?.let {
                    launch {
                        val notificationJob = async(Dispatchers.IO) {
                            AdobeNotificationBuilder(this@FcmMessagingService, dataBundle).createBuilder()?.build()
                        }
                        withContext(Dispatchers.Main) {
                            // A null notification posts nothing. The id is the Adobe message id
                            // parsed as an Int, so "_mId" = "42" posts under id 42, while an empty
                            // or missing id skips posting.
                            notificationJob.await()?.also { notification ->
                                val notificationId = adobePayloadMessageId?.takeIf { it.isNotEmpty() }?.toInt() ?: return@also

                                notificationManager.notify(notificationId, notification)
                            }
                        }
                    }
                }?.also {
                    return
                }

                ErrorLogger.logError(Throwable("No message found in adobe payload."))
                return
            }

            //if not supported use default handler
            if (!PushNotificationBuilder.isSupported(message)) {
                // The message is handed off whole, and nothing is posted here.
                PushMessageHandler.handle(this, message)
                return
            }


            // build returns a pair with the message notification first and the summary second.
            val pair = PushNotificationBuilder(applicationContext, message).build()
            val notification = pair.first
            val summary = pair.second

            //on Android N and above, post the first notification under a fixed id unless the helper check passes
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !NotificationHelper.isChannelEnabled(notificationManager)) {
                notificationManager.notify(NotificationHelper.CHANNEL_NOTIFICATION_ID, notification)
            }

            // The summary is posted under the message's notification id plus 1000, so id 7 posts
            // as 1007.
            notificationManager.notify(NotificationHelper.notificationId(message) + 1000, summary)

        }

    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The token is saved first and then sent to AppsFlyer as its uninstall-tracking token.
        getSettingsManager(applicationContext).saveToken(token)
        AppsFlyerLib.getInstance().updateServerUninstallToken(applicationContext, token)
    }
}
