/*
 * Pairs an optional Sdes list with an optional issuer string.
 */
package com.dalribex.evdedex.model

import androidx.annotation.Keep

@Keep
data class EngagementAttributes(val sdes: List<Sdes>?, val issuer: String?)
