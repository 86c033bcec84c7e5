/*
 * Converts an app installation's device and app details between JSON and a Kotlin model. Parsing
 * reads each field by key from a JSON object, while toJson builds a map holding only the fields
 * that are set. Metadata passes through both directions as an untouched JsonElement.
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
data class ULinkInstallation(
    val installationId: String,
    val deviceId: String? = null,
    val deviceModel: String? = null,
    val osName: String? = null,
    val osVersion: String? = null,
    val appVersion: String? = null,
    val language: String? = null,
    val timezone: String? = null,
    val metadata: JsonElement? = null,
) {
    companion object {
        fun fromJson(jsonString: String): ULinkInstallation? {
            return try {
                // Any failure yields null: malformed text, a root that is not an object, or a
                // non-primitive value under a string key.
                fromJsonObject(Json.parseToJsonElement(jsonString).jsonObject)
            } catch (e: Exception) {
                null
            }
        }

        fun fromJsonObject(json: JsonObject): ULinkInstallation {
            // A missing or null installationId becomes an empty string, and missing or null
            // optional keys stay null.
            return ULinkInstallation(
                installationId = json["installationId"]?.jsonPrimitive?.contentOrNull ?: "",
                deviceId = json["deviceId"]?.jsonPrimitive?.contentOrNull,
                deviceModel = json["deviceModel"]?.jsonPrimitive?.contentOrNull,
                osName = json["osName"]?.jsonPrimitive?.contentOrNull,
                osVersion = json["osVersion"]?.jsonPrimitive?.contentOrNull,
                appVersion = json["appVersion"]?.jsonPrimitive?.contentOrNull,
                language = json["language"]?.jsonPrimitive?.contentOrNull,
                timezone = json["timezone"]?.jsonPrimitive?.contentOrNull,
                metadata = json["metadata"],
            )
        }
    }

    /**
     * Null fields are left out rather than stored as nulls, so the map holds installationId plus
     * only the set values.
     */
    fun toJson(): Map<String, Any> {
        val map = mutableMapOf<String, Any>(
            "installationId" to installationId,
        )
        deviceId?.let { map["deviceId"] = it }
        deviceModel?.let { map["deviceModel"] = it }
        osName?.let { map["osName"] = it }
        osVersion?.let { map["osVersion"] = it }
        appVersion?.let { map["appVersion"] = it }
        language?.let { map["language"] = it }
        timezone?.let { map["timezone"] = it }
        metadata?.let { map["metadata"] = it }
        return map
    }
}
