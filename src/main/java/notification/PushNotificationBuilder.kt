/*
 * Turns a sports push into two notifications on the push channel. The first is an individual
 * notification. Its text comes from the message builder that matches the upper-cased TYPE, and
 * falls back to the alert, then to the type's label. The second is a group notification that
 * shares the group key and the open intent. pictureStyle may download a picture, so build blocks
 * on the network and belongs off the main thread. isSupported lets a caller check the TYPE before
 * building.
 */
package notification

import android.app.Notification
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import androidx.core.app.NotificationCompat
import com.betfair.sportsbook.R
import com.dalribex.data.factory.model.UaMessageFootballBuilder
import com.dalribex.data.factory.model.UaMessageHorseRaceBuilder
import com.dalribex.data.factory.model.UaMessageStatusBuilder
import com.dalribex.data.factory.model.UaMessageTennisBuilder
import com.dalribex.data.factory.model.UaStylePayload
import com.google.firebase.messaging.RemoteMessage
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.urbanairship.push.PushMessage
import push.PushTypeResolver

/**
 * Builds the notifications of a sports push (football, tennis, horse racing, auto cash out). The
 * push's TYPE picks the text, which the UaMessage*Builder classes make from the push's values.
 */
class PushNotificationBuilder(private val context: Context, private val message: RemoteMessage) {

    /**
     * @return the group notification (shown once, on Android N and above, under the channel's
     * fixed id) and the push's summary notification (its event in one text, under its own id)
     */
    fun build(): Pair<Notification, Notification> {
        // The channel is created if missing before either builder uses its id; below Android O the
        // id is only passed to the builders.
        val channelId = NotificationHelper.createChannel(context)
        val data = message.data
        // A missing TYPE becomes the empty string, so eventText returns null and the text falls
        // back; upper-casing lets "fko" match "FKO".
        val type = data[KEY_TYPE].orEmpty().uppercase()
        val pushBundle = NotificationHelper.toBundle(data)
        // The resolver's label is the last fallback for both the title and the text.
        val label = PushTypeResolver.resolve(type, context)

        // Only a missing title falls back to the label; an empty title string is kept as it is.
        val title = data[KEY_TITLE] ?: label
        // Example: TYPE "FKO" whose football text is null, with alert "Kick off", gives "Kick
        // off"; with no alert either, the label is used.
        val text = eventText(type, PushMessage(pushBundle)) ?: data[KEY_ALERT] ?: label
        // The request code comes from the push data, so identical pushes share one pending intent,
        // and FLAG_UPDATE_CURRENT refreshes its extras.
        val openIntent = NotificationHelper.openIntent(context, pushBundle, NotificationHelper.notificationId(message))

        val summary = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_push_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(pictureStyle(data[KEY_STYLE], text) ?: NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(openIntent)
            .setAutoCancel(true)
        // Grouping needs Android N, so below it the individual notification stays ungrouped, while
        // the group notification always sets the key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            summary.setGroup(NotificationHelper.GROUP_KEY)
        }

        // setGroupSummary makes this the parent that the system bundles every GROUP_KEY
        // notification under; its inbox lists only the current push's text.
        val group = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_push_notification)
            .setContentTitle(context.getString(R.string.push_notification_channel_name))
            .setContentText(text)
            .setStyle(NotificationCompat.InboxStyle().addLine(text))
            .setGroup(NotificationHelper.GROUP_KEY)
            .setGroupSummary(true)
            .setContentIntent(openIntent)
            .setAutoCancel(true)

        // The group notification comes first and the individual one second; no ids are set here.
        return Pair(group.build(), summary.build())
    }

    /** The builder's text for the push type, or null when the push lacks the values it needs. */
    private fun eventText(type: String, pushMessage: PushMessage): String? = when (type) {
        "FKO", "FHT", "FFT", "FSC", "FRC", "FETS", "FFS" -> {
            // Each sport builds its message object once, and the inner when picks the property for
            // the exact type. The else branch covers the last listed code, since the outer branch
            // only lets those codes in.
            val football = UaMessageFootballBuilder.Builder().withContext(context).withPushMessage(pushMessage).build()
            when (type) {
                "FKO" -> football.notificationMessageFko
                "FHT" -> football.notificationMessageFht
                "FFT" -> football.notificationMessageFft
                "FSC" -> football.notificationMessageFsc
                "FRC" -> football.notificationMessageFrc
                "FETS" -> football.notificationMessageFets
                else -> football.notificationMessageFfs
            }
        }
        "TKO", "TES", "TFR" -> {
            val tennis = UaMessageTennisBuilder.Builder().withContext(context).withPushMessage(pushMessage).build()
            when (type) {
                "TKO" -> tennis.notificationMessageTko
                "TES" -> tennis.notificationMessageTes
                else -> tennis.notificationMessageTfr
            }
        }
        "HRKO", "HRFR", "HRNR" -> {
            val horseRace = UaMessageHorseRaceBuilder.Builder().withContext(context).withPushMessage(pushMessage).build()
            when (type) {
                "HRKO" -> horseRace.notificationMessageHrko
                "HRFR" -> horseRace.notificationMessageHrfr
                else -> horseRace.notificationMessageHrnr
            }
        }
        "SACO" -> UaMessageStatusBuilder.Builder().withContext(context).withPushMessage(pushMessage).build()
            .notificationMessageSaco
        else -> null
    }

    /**
     * A big picture style when the push's style asks for one and its picture loads.
     */
    private fun pictureStyle(styleJson: String?, text: String): NotificationCompat.Style? {
        // A missing style, JSON the adapter cannot parse (any exception), or a null parse result
        // all return null, which leaves the big-text style.
        val style = styleJson?.let {
            try {
                styleAdapter.fromJson(it)
            } catch (e: Exception) {
                null
            }
        } ?: return null
        val url = style.pictureUrl
        // Only the "big_picture" type with a non-empty picture URL goes on to a download.
        if (style.type != STYLE_BIG_PICTURE || url.isNullOrEmpty()) {
            return null
        }
        // Blocking download. A bad URL, a failed or unsuccessful response, or undecodable bytes
        // all give null, which keeps the big-text style.
        val picture: Bitmap = NotificationHelper.loadPicture(url) ?: return null
        return NotificationCompat.BigPictureStyle().bigPicture(picture).setSummaryText(text)
    }

    companion object {
        private const val KEY_TYPE = "TYPE"
        private const val KEY_TITLE = "title"
        private const val KEY_ALERT = "alert"
        private const val KEY_STYLE = "style"
        private const val STYLE_BIG_PICTURE = "big_picture"

        /**
         * Built once and shared by every instance; KotlinJsonAdapterFactory lets Moshi fill the
         * Kotlin payload class by reflection.
         */
        private val styleAdapter = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
            .adapter(UaStylePayload::class.java)

        /** Whether the push is a sports push this builder makes notifications for. */
        @JvmStatic
        fun isSupported(message: RemoteMessage): Boolean = PushTypeResolver.isSupported(message.data[KEY_TYPE])
    }
}
