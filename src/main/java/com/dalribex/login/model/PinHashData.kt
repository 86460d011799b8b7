/*
 * Turns login fields into an immutable record that holds a SHA-256 hex hash of the PIN joined with
 * the device identifier, and flattens that record into a field map. Callers set values on the
 * Builder, call build once the pin and identifier are set, then call toFieldMap. The built object
 * never holds the raw PIN.
 */
package com.dalribex.login.model

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import util.BundleUtils
import id.HashUtils
import mg.ErrorLogger
import java.io.IOException

@Keep
class PinHashData private constructor(
    @Json(name = "udi") val deviceIdentifier: String?,
    @Json(name = "url") val redirectUrl: String?,
    val pinHash: String?,
    val applicationId: String?,
    val sessionToken: String?,
    val product: String?,
    val redirectMethod: String?
) {

    /**
     * The object is serialized with Moshi and then parsed back into a map. On an IOException the
     * error is passed to ErrorLogger.log and an empty map is returned.
     */
    fun toFieldMap(): Map<String, Any?> = try {
        // Moshi is rebuilt on each call, and udi and url replace the two renamed property names as
        // JSON keys.
        BundleUtils.parseJsonStringToMap(
            Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .build()
                .adapter(PinHashData::class.java)
                .toJson(this)
        )
    } catch (e: IOException) {
        ErrorLogger.log(e)
        HashMap(0)
    }

    data class Builder(
        @Transient var pin: String? = null,
        var deviceIdentifier: String? = null,
        var redirectUrl: String? = null,
        var applicationId: String? = null,
        var sessionToken: String? = null,
        var product: String? = null,
        var redirectMethod: String? = null
    ) {
        @Suppress("SpellCheckingInspection")
        private fun computePinHash(): String =
            HashUtils.sha256Hex("$pin$deviceIdentifier")

        /**
         * The hash is computed here, so later with* calls leave objects that are already built
         * unchanged.
         */
        fun build(): PinHashData {
            return PinHashData(
                deviceIdentifier,
                redirectUrl,
                computePinHash(),
                applicationId,
                sessionToken,
                product,
                redirectMethod
            )
        }

        /**
         * Each setter returns the same Builder, so calls can be chained.
         */
        fun withPin(pin: String?) = apply { this.pin = pin }
        fun withDeviceIdentifier(uniqueDeviceIdentifier: String?) = apply { deviceIdentifier = uniqueDeviceIdentifier }
        fun withRedirectUrl(redirectUrl: String?) = apply { this.redirectUrl = redirectUrl }
        fun withApplicationId(applicationId: String?) = apply { this.applicationId = applicationId }
        fun withSessionToken(sessionToken: String?) = apply { this.sessionToken = sessionToken }
        fun withProduct(product: String?) = apply { this.product = product }
        fun withRedirectMethod(redirectMethod: String?) = apply { this.redirectMethod = redirectMethod }
    }
}
