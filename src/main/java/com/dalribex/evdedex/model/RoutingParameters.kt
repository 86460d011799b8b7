/*
 * Groups optional section names and Sdes entries; allowUnAuthenticated defaults to false when
 * omitted.
 */
package com.dalribex.evdedex.model

import androidx.annotation.Keep

@Keep
data class RoutingParameters(val sections: List<String>?,
                             val sdes: List<Sdes>?,
                             val allowUnAuthenticated: Boolean = false)
