/*
 * Models the backend's answer to installation tracking: the installation id, whether the backend
 * saw this device before under another installation, and that earlier id. fromJson turns any
 * failure into null.
 */
package ly.ulink.sdk.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Serializable
data class ULinkInstallationInfo(
    val installationId: String,
    val isReinstall: Boolean,
    val previousInstallationId: String?
) {
    companion object {
        fun fromJson(jsonString: String): ULinkInstallationInfo? {
            return try {
                val json = Json.parseToJsonElement(jsonString).jsonObject
                ULinkInstallationInfo(
                    installationId = json["installationId"]?.jsonPrimitive?.contentOrNull ?: "",
                    isReinstall = json["isReinstall"]?.jsonPrimitive?.booleanOrNull ?: false,
                    previousInstallationId = json["previousInstallationId"]?.jsonPrimitive?.contentOrNull
                )
            } catch (e: Exception) {
                null
            }
        }
    }
}
