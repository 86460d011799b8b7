/*
 * Holds a push style's type and image link; pictureUrl simply returns big_picture.
 */
package com.dalribex.data.factory.model

import androidx.annotation.Keep

@Keep
data class UaStylePayload(
    val type: String? = null,
    val big_picture: String? = null
) {
    val pictureUrl: String?
        get() = big_picture
}
