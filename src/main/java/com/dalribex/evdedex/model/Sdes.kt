/*
 * Pairs an optional type string with an optional string-to-string info map.
 */
package com.dalribex.evdedex.model

import androidx.annotation.Keep

@Keep
data class Sdes(val type: String?, val info: Map<String, String>?)
