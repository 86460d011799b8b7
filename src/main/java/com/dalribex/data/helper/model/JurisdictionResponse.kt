package com.dalribex.data.helper.model

import android.net.Uri
import androidx.annotation.Keep
import java.util.regex.Pattern
import json.JsonField

@Keep
class JurisdictionResponse private constructor() {
    @JsonField(name = JSON_FIELD_JURISDICTION_URI)
    private val jurisdictionUri = JurisdictionUri.getInstance()

    @JsonField(name = JSON_FIELD_USER_CONTEXT)
    var userContext = UserContext.getInstance()
        private set

    // Last label of the production host, falling back to "com"
    val jurisdiction: String
        get() {
            val pattern = Pattern.compile(JURISDICTION_MATCHER)
            val matcher = pattern.matcher(productionUri.authority)
            var jurisdiction = "com"

            // No match happens only when the authority is null, empty or ends with a dot, and then
            // "com" is kept.
            if (matcher.find())
                jurisdiction = matcher.group(0)

            return jurisdiction
        }

    /**
     * Rebuilt on every access from the parsed scheme, authority and path, so later changes to
     * jurisdictionUri show up here.
     */
    val productionUri: Uri
        get() = Uri.Builder()
            .scheme(jurisdictionUri.scheme)
            .authority(jurisdictionUri.authority)
            .path(jurisdictionUri.path)
            .build()

    companion object JurisdictionResponseHolder {
        private const val JURISDICTION_MATCHER = "([^.]+)$"

        private const val JSON_FIELD_USER_CONTEXT = "userContext"
        private const val JSON_FIELD_JURISDICTION_URI = "jurisdictionUri"

        // Every call returns the same lazily created instance holding the built-in defaults.
        private val fallbackInstance by lazy { JurisdictionResponse() }

        fun getInstance(): JurisdictionResponse = fallbackInstance

    }
}
