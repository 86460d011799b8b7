/*
 * Turns the extra fields of a push message into up to three localised horse-race notification
 * texts. The caller sets a context, then a push message, then calls build. withPushMessage does
 * all the work at once: it reads keys from the push bundle and fills each string resource with
 * them. Each text is built on its own, so any mix of the three can come back null, depending on
 * which keys the payload carries.
 */
package com.dalribex.data.factory.model

import android.content.Context
import androidx.annotation.Keep
import com.betfair.sportsbook.R
import com.urbanairship.push.PushMessage

/**
 * Immutable result whose properties are null when their keys were missing or no context was set.
 */
@Keep
class UaMessageHorseRaceBuilder private constructor(
    val notificationMessageHrko: String?,
    val notificationMessageHrfr: String?,
    val notificationMessageHrnr: String?
) {

    data class Builder(
        private var context: Context? = null,
        private var pushMessage: PushMessage? = null,
        private var notificationMessageHrko: String? = null,
        private var notificationMessageHrfr: String? = null,
        private var notificationMessageHrnr: String? = null
    ) {

        fun withContext(context: Context) = apply { this.context = context }
        /**
         * The context is read here, not in build, so withContext must be called first or all three
         * messages stay null. Calling this again overwrites all three messages, even with null.
         */
        fun withPushMessage(pushMessage: PushMessage) = apply {

            fun buildFinalResultMessage(): String? {
                val hst = pushMessage.pushBundle[TAG_HORSE_RACE_EXPECTED_START_TIME]
                val hen = pushMessage.pushBundle[TAG_HORSE_RACE_LOCATION_NAME]
                val hrn = pushMessage.pushBundle[TAG_HORSE_RACE_WINNING_RUNNER_NAMES]

                // Needs the start time, location and winning runner names. A payload with only
                // HST, HEN and HRN gives a final result here, while kick-off and non-runner stay
                // null because both need HWMN.
                return if (hst != null && hen != null && hrn != null) {
                    context?.resources?.getString(R.string.ua_push_horse_race_final_result)
                        ?.let { String.format(it, hst, hen, hrn) }
                } else null
            }

            fun buildKickOffMessage(): String? {
                val hst = pushMessage.pushBundle[TAG_HORSE_RACE_EXPECTED_START_TIME]
                val hen = pushMessage.pushBundle[TAG_HORSE_RACE_LOCATION_NAME]
                val hwmn = pushMessage.pushBundle[TAG_HORSE_RACE_WINNER_MARKET_NAME]

                return if (hst != null && hen != null && hwmn != null) {
                    context?.resources?.getString(R.string.ua_push_horse_race_kick_off)
                        ?.let { String.format(it, hst, hen, hwmn) }
                } else null
            }

            fun buildNonRunnerMessage(): String? {
                val hst = pushMessage.pushBundle[TAG_HORSE_RACE_EXPECTED_START_TIME]
                val hen = pushMessage.pushBundle[TAG_HORSE_RACE_LOCATION_NAME]
                val hwmn = pushMessage.pushBundle[TAG_HORSE_RACE_WINNER_MARKET_NAME]
                val hnrn = pushMessage.pushBundle[TAG_HORSE_RACE_NO_RUNNER_HORSE_NAME]

                // Needs every key the kick-off text needs plus HNRN, so any payload that yields a
                // non-runner text also yields a kick-off text.
                return if (hst != null && hen != null && hwmn != null && hnrn != null) {
                    context?.resources?.getString(R.string.ua_push_horse_race_non_runner)
                        ?.let { String.format(it, hst, hen, hwmn, hnrn) }
                } else null
            }

            this.pushMessage = pushMessage
            notificationMessageHrko = buildKickOffMessage()
            notificationMessageHrfr = buildFinalResultMessage()
            notificationMessageHrnr = buildNonRunnerMessage()
        }

        fun build() = UaMessageHorseRaceBuilder(
            notificationMessageHrko = notificationMessageHrko,
            notificationMessageHrfr = notificationMessageHrfr,
            notificationMessageHrnr = notificationMessageHrnr
        )
    }

    companion object {
        private const val TAG_HORSE_RACE_EXPECTED_START_TIME = "HST"
        private const val TAG_HORSE_RACE_LOCATION_NAME = "HEN"
        private const val TAG_HORSE_RACE_WINNER_MARKET_NAME = "HWMN"
        private const val TAG_HORSE_RACE_NO_RUNNER_HORSE_NAME = "HNRN"
        private const val TAG_HORSE_RACE_WINNING_RUNNER_NAMES = "HRN"
    }
}
