/*
 * Builds the auto cash-out notification text from a push message's market name, currency and
 * amount, filled into one string resource. Call withContext before withPushMessage, then build,
 * because the text is computed inside withPushMessage.
 */
package com.dalribex.data.factory.model

import android.content.Context
import androidx.annotation.Keep
import com.betfair.sportsbook.R
import com.urbanairship.push.PushMessage

@Keep
class UaMessageStatusBuilder private constructor(
    val notificationMessageSaco: String?
) {

    data class Builder(
        private var context: Context? = null,
        private var pushMessage: PushMessage? = null,
        private var notificationMessageSaco: String? = null
        ) {

        fun withContext(context: Context) = apply { this.context = context }
        fun withPushMessage(pushMessage: PushMessage) = apply {

            fun buildAutoCashOutMessage(): String? {
                val mn = pushMessage.pushBundle[TAG_STATUS_MARKET_NAME]
                val ccy = pushMessage.pushBundle[TAG_STATUS_CURRENCY]
                val amt = pushMessage.pushBundle[TAG_STATUS_AMOUNT_OF_MONEY]

                // All three keys must be present, or the result is null; it is also null if no
                // context was set. The format receives market name, currency and amount in that
                // order, which the resource's placeholders must match.
                return if (mn != null && ccy != null && amt != null) {
                    context?.resources?.getString(R.string.ua_push_auto_cash_out)
                        ?.let { String.format(it, mn, ccy, amt) }
                } else null
            }

            this.pushMessage = pushMessage
            notificationMessageSaco = buildAutoCashOutMessage()
        }

        fun build() = UaMessageStatusBuilder(
            notificationMessageSaco = notificationMessageSaco
        )
    }

    companion object {
        private const val TAG_STATUS_MARKET_NAME = "MN"
        private const val TAG_STATUS_AMOUNT_OF_MONEY = "AMT"
        private const val TAG_STATUS_CURRENCY = "CCY"
    }
}
