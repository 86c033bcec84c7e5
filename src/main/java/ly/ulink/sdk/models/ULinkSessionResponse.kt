/*
 * Models the outcome of a session request as a serializable result that holds either a session id
 * or an error message. The factory methods build each case, and fromJson reads a JSON object field
 * by field, turning any parse failure into an error result instead of throwing.
 */
package ly.ulink.sdk.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Session response: a session id on success, an error message otherwise
 */
@Serializable
data class ULinkSessionResponse(
    val success: Boolean,
    val sessionId: String? = null,
    val error: String? = null
) {
    companion object {
        fun success(sessionId: String): ULinkSessionResponse {
            return ULinkSessionResponse(success = true, sessionId = sessionId)
        }
        
        fun error(message: String): ULinkSessionResponse {
            return ULinkSessionResponse(success = false, error = message)
        }
        
        fun fromJson(jsonString: String): ULinkSessionResponse {
            return try {
                val json = Json.parseToJsonElement(jsonString).jsonObject
                // A missing field becomes null, and success is true only when its text equals
                // "true" ignoring case, so a missing success field gives false.
                ULinkSessionResponse(
                    success = json["success"]?.jsonPrimitive?.content?.toBoolean() ?: false,
                    sessionId = json["sessionId"]?.jsonPrimitive?.contentOrNull,
                    error = json["error"]?.jsonPrimitive?.contentOrNull
                )
            } catch (e: Exception) {
                // Also reached when the input is not a JSON object or a field holds an object or
                // array.
                ULinkSessionResponse.error("Failed to parse session response: ${e.message}")
            }
        }
    }
}
