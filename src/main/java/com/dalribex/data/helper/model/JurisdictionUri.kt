/*
 * Holds the scheme, authority and path of a URI, with setters private to the class, and hands
 * every caller one shared instance through getInstance; each JsonField name ties a property to a
 * JSON key.
 */
package com.dalribex.data.helper.model

import android.net.Uri
import androidx.annotation.Keep
import json.JsonField

@Keep
class JurisdictionUri private constructor() {
    @JsonField(name = JSON_FIELD_AUTHORITY)
    var authority: String?
        private set

    @JsonField(name = JSON_FIELD_PATH)
    var path: String?
        private set

    @JsonField(name = JSON_FIELD_SCHEME)
    var scheme: String?
        private set

    /**
     * Each property starts as the matching part of the parsed default address, so it holds that
     * value until something else sets it.
     */
    init {
        val uri = Uri.parse("https://www.bookmaker.example/sportsbook")

        authority = uri.authority
        path = uri.path
        scheme = uri.scheme
    }

    companion object JurisdictionUriHolder {
        private const val JSON_FIELD_AUTHORITY = "authority"
        private const val JSON_FIELD_PATH = "path"
        private const val JSON_FIELD_SCHEME = "scheme"

        /**
         * Created on the first getInstance call and then returned every time after.
         */
        private val fallbackInstance by lazy { JurisdictionUri() }

        fun getInstance(): JurisdictionUri = fallbackInstance
    }
}
