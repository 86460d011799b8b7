package adobe

import android.content.Context
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.betfair.sportsbook.R
import notification.NotificationHelper

/**
 * Builds the notification of an Adobe Campaign push: its message (`_msg`), an optional title, and
 * the picture at `media_attachment_url` for a rich push. Opening it opens MainActivity with the
 * push's data (its link under `uri`, the link type under `linkType`) as extras. Loading the picture
 * goes to the network, so build off the main thread.
 */
class AdobeNotificationBuilder(private val context: Context, private val data: Bundle) {

    /**
     * @return the notification's builder, or null when the payload has no message
     */
    fun createBuilder(): NotificationCompat.Builder? {
        val message = data.getString(KEY_MESSAGE)
        if (message.isNullOrEmpty()) {
            return null
        }
        val channelId = NotificationHelper.createChannel(context)
        // An empty title counts as no title, so the notification falls back to the app name.
        val title = data.getString(KEY_TITLE)?.takeIf { it.isNotEmpty() } ?: context.getString(R.string.app_name)
        // A missing or non-numeric message id gives request code 0; for example "_mId" = "123"
        // gives 123.
        val requestCode = data.getString(KEY_MESSAGE_ID)?.toIntOrNull() ?: 0
        // Blocks on the download. An empty URL skips it, and a null picture falls back to the
        // big-text style below.
        val picture = data.getString(KEY_MEDIA_URL)?.takeIf { it.isNotEmpty() }?.let { NotificationHelper.loadPicture(it) }

        val style = if (picture != null) {
            NotificationCompat.BigPictureStyle().bigPicture(picture).setSummaryText(message)
        } else {
            NotificationCompat.BigTextStyle().bigText(message)
        }

        return NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_push_notification)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(style)
            .setContentIntent(NotificationHelper.launchIntent(context, Bundle(data), requestCode))
            .setAutoCancel(true)
    }

    companion object {
        private const val KEY_MESSAGE = "_msg"
        private const val KEY_MESSAGE_ID = "_mId"
        private const val KEY_TITLE = "title"
        private const val KEY_MEDIA_URL = "media_attachment_url"
    }
}
