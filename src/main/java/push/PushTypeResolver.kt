package push

import android.content.Context
import com.betfair.sportsbook.R

/**
 * Tells the kinds of push apart: Adobe Campaign payloads by their delivery and message ids, and
 * the sports pushes by their TYPE value, which it also turns into a readable label.
 */
object PushTypeResolver {

    /**
     * Each sports push type the app builds a notification for, with its readable label. The
     * codes are the ones the UaMessage*Builder texts are named after.
     */
    private val labels = mapOf(
        "FKO" to R.string.push_type_football_kick_off,
        "FHT" to R.string.push_type_football_half_time,
        "FFT" to R.string.push_type_football_full_time,
        "FSC" to R.string.push_type_football_score_change,
        "FRC" to R.string.push_type_football_red_card,
        "FETS" to R.string.push_type_football_extra_time,
        "FFS" to R.string.push_type_football_final_score,
        "TKO" to R.string.push_type_tennis_kick_off,
        "TES" to R.string.push_type_tennis_end_of_set,
        "TFR" to R.string.push_type_tennis_final_result,
        "HRKO" to R.string.push_type_horse_race_kick_off,
        "HRFR" to R.string.push_type_horse_race_final_result,
        "HRNR" to R.string.push_type_horse_race_non_runner,
        "SACO" to R.string.push_type_auto_cash_out
    )

    /**
     * An Adobe payload carries both ids, and its message id is a number (it becomes the
     * notification id).
     */
    fun isAdobePayload(deliveryId: String?, messageId: String?): Boolean =
        !deliveryId.isNullOrEmpty() && messageId?.toIntOrNull() != null

    /** Whether the type is one of the sports pushes the app builds a notification for. */
    fun isSupported(type: String?): Boolean = type != null && labels.containsKey(type.uppercase())

    /** The readable label of the push type, or the type itself when it is not a known one. */
    fun resolve(type: String, context: Context): String =
        labels[type.uppercase()]?.let { context.getString(it) } ?: type
}
