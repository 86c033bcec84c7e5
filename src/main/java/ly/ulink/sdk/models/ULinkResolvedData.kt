/*
 * Models a link as the backend resolves it: slug, type, fallback URL and free-form parameters.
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
data class ULinkResolvedData(
    val slug: String?,
    val type: ULinkType,
    val fallbackUrl: String?,
    val parameters: JsonElement?
) {
    companion object {
        fun fromJson(jsonString: String): ULinkResolvedData? {
            return try {
                fromJsonObject(Json.parseToJsonElement(jsonString).jsonObject)
            } catch (e: Exception) {
                null
            }
        }

        fun fromJsonObject(json: JsonObject): ULinkResolvedData {
            // "unified" in any case gives UNIFIED; any other or a missing type gives DYNAMIC.
            val type = json["type"]?.jsonPrimitive?.contentOrNull
            return ULinkResolvedData(
                slug = json["slug"]?.jsonPrimitive?.contentOrNull,
                type = if (type.equals("unified", ignoreCase = true)) ULinkType.UNIFIED else ULinkType.DYNAMIC,
                fallbackUrl = json["fallbackUrl"]?.jsonPrimitive?.contentOrNull,
                parameters = json["parameters"]
            )
        }
    }
}
