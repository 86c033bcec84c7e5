/*
 * Models a session payload for one installation, with optional device state and free-form
 * metadata. It converts to a map for sending and back from JSON text or an already parsed object.
 * fromJson parses the string, then delegates to fromJsonObject and turns any failure into null.
 */
package ly.ulink.sdk.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Serializable
data class ULinkSession(
    val installationId: String,
    val networkType: String? = null,
    val deviceOrientation: String? = null,
    val batteryLevel: Int? = null,
    val isCharging: Boolean? = null,
    val metadata: JsonElement? = null
) {
    /**
     * Null fields are left out rather than stored as null, so the map holds only the keys that are
     * set; metadata goes in as a JsonElement.
     */
    fun toJson(): Map<String, Any> = buildMap {
        put("installationId", installationId)
        networkType?.let { put("networkType", it) }
        deviceOrientation?.let { put("deviceOrientation", it) }
        batteryLevel?.let { put("batteryLevel", it) }
        isCharging?.let { put("isCharging", it) }
        metadata?.let { put("metadata", it) }
    }
    
    companion object {
        fun fromJson(jsonString: String): ULinkSession? {
            return try {
                fromJsonObject(Json.parseToJsonElement(jsonString).jsonObject)
            } catch (e: Exception) {
                // Catches malformed text and top-level values that are not objects.
                null
            }
        }
        
        fun fromJsonObject(json: JsonObject): ULinkSession {
            // A missing installationId becomes an empty string; a batteryLevel of "abc" or an
            // isCharging of "yes" become null. A nested object under these keys makes
            // jsonPrimitive throw.
            return ULinkSession(
                installationId = json["installationId"]?.jsonPrimitive?.contentOrNull ?: "",
                networkType = json["networkType"]?.jsonPrimitive?.contentOrNull,
                deviceOrientation = json["deviceOrientation"]?.jsonPrimitive?.contentOrNull,
                batteryLevel = json["batteryLevel"]?.jsonPrimitive?.content?.toIntOrNull(),
                isCharging = json["isCharging"]?.jsonPrimitive?.content?.toBooleanStrictOrNull(),
                metadata = json["metadata"]
            )
        }
    }
}
