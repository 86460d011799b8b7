/*
 * Turns a tennis push message into up to three localised notification texts: kick-off, end of set
 * and final result. withPushMessage reads runner names, sets won and the score from the push
 * bundle, fills the matching string resources and stores each result. build then copies them into
 * an immutable object. The context must be set before withPushMessage because it is read there,
 * and a later call to withPushMessage replaces all three texts.
 */
package com.dalribex.data.factory.model

import android.content.Context
import androidx.annotation.Keep
import com.betfair.sportsbook.R
import com.urbanairship.push.PushMessage

@Keep
class UaMessageTennisBuilder private constructor(
    val notificationMessageTko: String?,
    val notificationMessageTes: String?,
    val notificationMessageTfr: String?
    ) {

    data class Builder(
        private var context: Context? = null,
        private var pushMessage: PushMessage? = null,
        private var notificationMessageTko: String? = null,
        private var notificationMessageTes: String? = null,
        private var notificationMessageTfr: String? = null) {

        fun withContext(context: Context) = apply { this.context = context }
        fun withPushMessage(pushMessage: PushMessage) = apply {

            fun buildEndOfSetMessage(): String? {
                val trn1 = pushMessage.pushBundle[TAG_TENNIS_RUNNER_NAME_ONE]
                val trn2 = pushMessage.pushBundle[TAG_TENNIS_RUNNER_NAME_TWO]
                val tps = pushMessage.pushBundle[TAG_TENNIS_SETS_GAME_SCORE]

                // Needs both runner names and the score; a null from any of these lookups leaves
                // this text null.
                return if (trn1 != null && trn2 != null && tps != null) {
                    context?.resources?.getString(R.string.ua_push_tennis_end_of_set)
                        ?.let { String.format(it, trn1, trn2, tps) }
                } else null
            }

            fun buildFinalResultMessage(): String? {
                val trn1 = pushMessage.pushBundle[TAG_TENNIS_RUNNER_NAME_ONE]
                val trn2 = pushMessage.pushBundle[TAG_TENNIS_RUNNER_NAME_TWO]
                val tsw1 = pushMessage.pushBundle[TAG_TENNIS_SETS_WON_BY_RUNNER_ONE]
                val tsw2 = pushMessage.pushBundle[TAG_TENNIS_SETS_WON_BY_RUNNER_TWO]
                val tps = pushMessage.pushBundle[TAG_TENNIS_SETS_GAME_SCORE]

                // The format gets runner one, sets won by one, sets won by two, runner two and
                // score, not in the order they are read, so the resource placeholders must follow
                // that order.
                return if (trn1 != null && trn2 != null && tsw1 != null && tsw2 != null && tps != null) {
                    context?.resources?.getString(R.string.ua_push_tennis_final_result)
                        ?.let { String.format(it, trn1, tsw1, tsw2, trn2, tps) }
                } else null
            }

            fun buildKickOffMessage(): String? {
                val trn1 = pushMessage.pushBundle[TAG_TENNIS_RUNNER_NAME_ONE]
                val trn2 = pushMessage.pushBundle[TAG_TENNIS_RUNNER_NAME_TWO]

                // Needs only the two names, so a payload carrying just TRN1 and TRN2 yields a
                // kick-off text while end of set and final result stay null.
                return if (trn1 != null && trn2 != null) {
                    context?.resources?.getString(R.string.ua_push_tennis_kick_off)
                        ?.let { String.format(it, trn1, trn2) }
                } else null
            }

            this.pushMessage = pushMessage
            notificationMessageTko = buildKickOffMessage()
            notificationMessageTes = buildEndOfSetMessage()
            notificationMessageTfr = buildFinalResultMessage()
        }

        fun build() =
            UaMessageTennisBuilder(
                notificationMessageTko = notificationMessageTko,
                notificationMessageTes = notificationMessageTes,
                notificationMessageTfr = notificationMessageTfr
            )
    }

    companion object {
        private const val TAG_TENNIS_RUNNER_NAME_ONE = "TRN1"
        private const val TAG_TENNIS_RUNNER_NAME_TWO = "TRN2"
        private const val TAG_TENNIS_SETS_WON_BY_RUNNER_ONE = "TSW1"
        private const val TAG_TENNIS_SETS_WON_BY_RUNNER_TWO = "TSW2"
        private const val TAG_TENNIS_SETS_GAME_SCORE = "TPS"
    }
}
