package com.solrovia.vpn.api

import org.json.JSONObject

/**
 * HTTP failure carrying the status code and the raw response body, so callers can read the
 * machine-readable `error` code or other fields from the JSON body.
 */
class ApiHttpException(
    val statusCode: Int,
    val responseBody: String
) : IllegalStateException("API $statusCode: $responseBody") {
    /** The machine-readable `error` code from the JSON body, or null if absent / blank / unparseable. */
    fun errorCode(): String? = runCatching {
        // optString gives an empty string for a missing key, so takeUnless maps that to null;
        // runCatching covers non-JSON bodies.
        JSONObject(responseBody).optString("error").takeUnless { it.isNullOrBlank() }
    }.getOrNull()

    /** Read a boolean field from the JSON body (false if absent / unparseable). */
    fun boolean(name: String): Boolean = runCatching {
        // A non-JSON body makes the constructor throw, which reads as false.
        JSONObject(responseBody).optBoolean(name, false)
    }.getOrDefault(false)
}
