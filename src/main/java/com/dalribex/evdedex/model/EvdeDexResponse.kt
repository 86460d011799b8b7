/*
 * Bundles status, token, redirect URL, error code and EngagementAttributes; every field is
 * nullable, so readers must null-check each.
 */
package com.dalribex.evdedex.model

import androidx.annotation.Keep

@Keep
data class EvdeDexResponse(val status: String?,
                              val token: String?,
                              val redirectUrl: String?,
                              val errorCode: String?,
                              val attributes: EngagementAttributes?)
