/*
 * Holds a country code and a jurisdiction, both starting as empty strings with setters private to
 * the class, and returns one lazily created shared instance from getInstance; each JsonField name
 * ties a property to a JSON key.
 */
package com.dalribex.data.helper.model

import androidx.annotation.Keep
import json.JsonField

@Keep
class UserContext private constructor() {
    @JsonField(name = JSON_FIELD_COUNTRY_CODE)
    var countryCode = ""
        private set

    @JsonField(name = JSON_FIELD_JURISDICTION)
    var jurisdiction = ""
        private set

    companion object UserContextHolder {
        private const val JSON_FIELD_COUNTRY_CODE = "countryCode"
        private const val JSON_FIELD_JURISDICTION = "jurisdiction"

        private const val DEFAULT_COUNTRY_CODE = "GB"
        private const val DEFAULT_JURISDICTION = "COM"

        private val fallbackInstance by lazy { UserContext() }

        fun getInstance(): UserContext = fallbackInstance
    }
}
