/*
 * Turns the data bundle of an Urban Airship push message into up to seven localized football
 * notification texts, one per match event. The nested Builder holds a Context and a PushMessage;
 * withPushMessage stores the message and at once runs every private formatter, each of which reads
 * its fields from the bundle and fills a string resource. Because formatting happens inside
 * withPushMessage, the context must be set first, or every text ends up null. build then copies
 * the seven finished texts into an immutable holder, leaving the context and message behind.
 */
package com.dalribex.data.factory.model

import android.content.Context
import androidx.annotation.Keep
import com.betfair.sportsbook.R
import com.urbanairship.push.PushMessage

/**
 * Each of the seven properties holds one event's finished text, or null when that event's fields
 * were missing from the bundle or no context was set when the message was applied.
 */
@Keep
class UaMessageFootballBuilder private constructor(
    val notificationMessageFko: String?,
    val notificationMessageFht: String?,
    val notificationMessageFft: String?,
    val notificationMessageFsc: String?,
    val notificationMessageFrc: String?,
    val notificationMessageFets: String?,
    val notificationMessageFfs: String?
    ) {

    /**
     * As a data class, equality, hashCode and copy cover all nine mutable properties, including
     * the context and the push message, not just the seven texts.
     */
    data class Builder (
        private var context: Context? = null,
        private var pushMessage: PushMessage? = null,
        private var notificationMessageFko: String? = null,
        private var notificationMessageFht: String? = null,
        private var notificationMessageFft: String? = null,
        private var notificationMessageFsc: String? = null,
        private var notificationMessageFrc: String? = null,
        private var notificationMessageFets: String? = null,
        private var notificationMessageFfs: String? = null) {

        /**
         * @return the extra time message, or null if a team name or score is missing
         */
        private fun formatExtraTime(): String? {
            // Bundle values come back untyped, so any non-null value passes the check below and
            // goes to String.format unchanged.
            val teamHomeName = pushMessage?.pushBundle?.get(TAG_FOOTBALL_HOME_TEAM_NAME)
            val teamHomeScore = pushMessage?.pushBundle?.get(TAG_FOOTBALL_HOME_TEAM_SCORE)
            val teamAwayName = pushMessage?.pushBundle?.get(TAG_FOOTBALL_AWAY_TEAM_NAME)
            val teamAwayScore = pushMessage?.pushBundle?.get(TAG_FOOTBALL_AWAY_TEAM_SCORE)

            // All four fields are required, so a message with only names gives null rather than a
            // partly filled text; a null context also gives null through the safe calls.
            return if (teamHomeName != null && teamHomeScore != null && teamAwayName != null && teamAwayScore != null) {
                context?.resources?.getString(R.string.ua_push_football_extra_time)?.let {
                    // The arguments are ordered home name, home score, away score, away name:
                    // names A and B with scores 2 and 1 fill the placeholders as A, 2, 1, B, so
                    // the resource's placeholders must follow that order.
                    String.format(
                        it,
                        teamHomeName,
                        teamHomeScore,
                        teamAwayScore,
                        teamAwayName
                    )
                }
            } else {
                null
            }
        }

        /**
         * @return the final score message, or null if a team name or score is missing
         */
        private fun formatFinalScore(): String? {
            // Uses the same four fields, check and argument order as formatExtraTime; only the
            // string resource differs.
            val teamHomeName = pushMessage?.pushBundle?.get(TAG_FOOTBALL_HOME_TEAM_NAME)
            val teamHomeScore = pushMessage?.pushBundle?.get(TAG_FOOTBALL_HOME_TEAM_SCORE)
            val teamAwayName = pushMessage?.pushBundle?.get(TAG_FOOTBALL_AWAY_TEAM_NAME)
            val teamAwayScore = pushMessage?.pushBundle?.get(TAG_FOOTBALL_AWAY_TEAM_SCORE)

            return if (teamHomeName != null && teamHomeScore != null && teamAwayName != null && teamAwayScore != null) {
                context?.resources?.getString(R.string.ua_push_football_final_score)?.let {
                    String.format(
                        it,
                        teamHomeName,
                        teamHomeScore,
                        teamAwayScore,
                        teamAwayName
                    )
                }
            } else {
                null
            }
        }

        /**
         * @return the full time message, or null if a team name or score is missing
         */
        private fun formatFullTime(): String? {
            // The lookups run in a different order here, but the null check and the format
            // arguments keep the same home-score-away order.
            val teamHomeName = pushMessage?.pushBundle?.get(TAG_FOOTBALL_HOME_TEAM_NAME)
            val teamAwayName = pushMessage?.pushBundle?.get(TAG_FOOTBALL_AWAY_TEAM_NAME)
            val teamHomeScore = pushMessage?.pushBundle?.get(TAG_FOOTBALL_HOME_TEAM_SCORE)
            val teamAwayScore = pushMessage?.pushBundle?.get(TAG_FOOTBALL_AWAY_TEAM_SCORE)

            return if (teamHomeName != null && teamAwayName != null && teamHomeScore != null && teamAwayScore != null) {
                context?.resources?.getString(R.string.ua_push_football_full_time)?.let {
                    String.format(
                        it,
                        teamHomeName,
                        teamHomeScore,
                        teamAwayScore,
                        teamAwayName
                    )
                }
            } else {
                null
            }
        }

        /**
         * @return the half time message, or null if a team name or score is missing
         */
        private fun formatHalfTime(): String? {
            // Same fields and argument order as formatFullTime, filled into the half time
            // resource.
            val teamHomeName = pushMessage?.pushBundle?.get(TAG_FOOTBALL_HOME_TEAM_NAME)
            val teamAwayName = pushMessage?.pushBundle?.get(TAG_FOOTBALL_AWAY_TEAM_NAME)
            val teamHomeScore = pushMessage?.pushBundle?.get(TAG_FOOTBALL_HOME_TEAM_SCORE)
            val teamAwayScore = pushMessage?.pushBundle?.get(TAG_FOOTBALL_AWAY_TEAM_SCORE)

            return if (teamHomeName != null && teamAwayName != null && teamHomeScore != null && teamAwayScore != null) {
                context?.resources?.getString(R.string.ua_push_football_half_time)?.let {
                    String.format(
                        it,
                        teamHomeName,
                        teamHomeScore,
                        teamAwayScore,
                        teamAwayName
                    )
                }
            } else {
                null
            }
        }

        /**
         * @return the kick off message, or null if a team name is missing
         */
        private fun formatKickOff(): String? {
            // Only the two team names are needed, so this text is still produced when the bundle
            // carries no scores.
            val teamHomeName = pushMessage?.pushBundle?.get(TAG_FOOTBALL_HOME_TEAM_NAME)
            val teamAwayName = pushMessage?.pushBundle?.get(TAG_FOOTBALL_AWAY_TEAM_NAME)
            return if (teamHomeName != null && teamAwayName != null) {
                context?.resources?.getString(R.string.ua_push_football_kick_off)?.let {
                    String.format(
                        it,
                        teamHomeName,
                        teamAwayName
                    )
                }
            } else {
                null
            }
        }

        /**
         * @return the red card message, or null if the minute, player or team is missing
         */
        private fun formatRedCard(): String? {
            // Arguments go minute, player, team, so a bundle with minute 34, player P and team T
            // fills the resource as 34, P, T.
            val match_minute = pushMessage?.pushBundle?.get(TAG_FOOTBALL_MINUTES_PLAYED)
            val playerName = pushMessage?.pushBundle?.get(TAG_FOOTBALL_PLAYER_NAME)
            val teamName = pushMessage?.pushBundle?.get(TAG_FOOTBALL_TEAM_NAME)

            return if (match_minute != null && playerName != null && teamName != null) {
                context?.resources?.getString(R.string.ua_push_football_red_card)?.let {
                    String.format(
                        it,
                        match_minute,
                        playerName,
                        teamName
                    )
                }
            } else {
                null
            }
        }

        /**
         * @return the score change message, or null if the minute, a team name or a score is missing
         */
        private fun formatScoreChange(): String? {
            // Needs five fields, the most of any formatter; the minute comes before the scoreline,
            // e.g. 67, A, 2, 1, B.
            val minute = pushMessage?.pushBundle?.get(TAG_FOOTBALL_MINUTES_PLAYED)
            val teamHomeName = pushMessage?.pushBundle?.get(TAG_FOOTBALL_HOME_TEAM_NAME)
            val teamAwayName = pushMessage?.pushBundle?.get(TAG_FOOTBALL_AWAY_TEAM_NAME)
            val teamHomeScore = pushMessage?.pushBundle?.get(TAG_FOOTBALL_HOME_TEAM_SCORE)
            val teamAwayScore = pushMessage?.pushBundle?.get(TAG_FOOTBALL_AWAY_TEAM_SCORE)

            return if (minute != null && teamHomeName != null && teamAwayName != null && teamHomeScore != null && teamAwayScore != null) {
                context?.resources?.getString(R.string.ua_push_football_score_change)?.let {
                    String.format(
                        it,
                        minute,
                        teamHomeName,
                        teamHomeScore,
                        teamAwayScore,
                        teamAwayName
                    )
                }
            } else {
                null
            }
        }
        
        /**
         * Copies only the texts as they stand now; a later withPushMessage on the same builder
         * changes the builder but not instances already built.
         */
        fun build(): UaMessageFootballBuilder {
            return UaMessageFootballBuilder(
                notificationMessageFko = notificationMessageFko,
                notificationMessageFht = notificationMessageFht,
                notificationMessageFft = notificationMessageFft,
                notificationMessageFsc = notificationMessageFsc,
                notificationMessageFrc = notificationMessageFrc,
                notificationMessageFets = notificationMessageFets,
                notificationMessageFfs = notificationMessageFfs
            )
        }
        
        /**
         * These plain setters store values without formatting anything, so calling setPushMessage
         * alone leaves the seven texts as they were.
         */
        fun setContext(context: Context?) { this.context = context }
        fun setPushMessage(pushMessage: PushMessage?) { this.pushMessage = pushMessage }
        /**
         * Each text setter overwrites whatever withPushMessage produced, so a caller can replace
         * one event's text after formatting.
         */
        fun setNotificationMessageFko(notificationMessageFko: String?) { this.notificationMessageFko = notificationMessageFko }
        fun setNotificationMessageFht(notificationMessageFht: String?) { this.notificationMessageFht = notificationMessageFht }
        fun setNotificationMessageFft(notificationMessageFft: String?) { this.notificationMessageFft = notificationMessageFft }
        fun setNotificationMessageFsc(notificationMessageFsc: String?) { this.notificationMessageFsc = notificationMessageFsc }
        fun setNotificationMessageFrc(notificationMessageFrc: String?) { this.notificationMessageFrc = notificationMessageFrc }
        fun setNotificationMessageFets(notificationMessageFets: String?) { this.notificationMessageFets = notificationMessageFets }
        fun setNotificationMessageFfs(notificationMessageFfs: String?) { this.notificationMessageFfs = notificationMessageFfs }


        /**
         * apply returns this builder, so calls can be chained ahead of withPushMessage, which must
         * come later for the context to be used.
         */
        fun withContext(context: Context) = apply { setContext(context) }
        /**
         * The message is stored before the formatters run because each one reads the pushMessage
         * property; calling withContext afterwards does not rerun them.
         */
        fun withPushMessage(pushMessage: PushMessage) = apply {
            setPushMessage(pushMessage)
            setNotificationMessageFko(formatKickOff())
            setNotificationMessageFht(formatHalfTime())
            setNotificationMessageFft(formatFullTime())
            setNotificationMessageFsc(formatScoreChange())
            setNotificationMessageFrc(formatRedCard())
            setNotificationMessageFets(formatExtraTime())
            setNotificationMessageFfs(formatFinalScore())
        }
    }

    /**
     * Bundle keys shared by the formatters; the home and away name and score keys are read by
     * several of them, so changing one affects every text that uses it.
     */
    companion object {
        private const val TAG_FOOTBALL_HOME_TEAM_NAME = "FRN1"
        private const val TAG_FOOTBALL_HOME_TEAM_SCORE = "FRS1"
        private const val TAG_FOOTBALL_AWAY_TEAM_NAME = "FRN2"
        private const val TAG_FOOTBALL_AWAY_TEAM_SCORE = "FRS2"
        private const val TAG_FOOTBALL_MINUTES_PLAYED = "FMIN"
        private const val TAG_FOOTBALL_PLAYER_NAME = "FPN"
        private const val TAG_FOOTBALL_TEAM_NAME = "FTN"
    }
}
