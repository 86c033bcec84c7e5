/*
 * Holds optional OpenGraph title, description and image values, and exports them as a map for
 * JSON.
 */
package ly.ulink.sdk.models

import kotlinx.serialization.Serializable

/**
 * Social Media Tags for OpenGraph meta tags
 */
@Serializable
data class SocialMediaTags @JvmOverloads constructor(
    val ogTitle: String? = null,
    val ogDescription: String? = null,
    val ogImage: String? = null
) {
    /**
     * Convert to Map for JSON serialization
     */
    fun toJson(): Map<String, Any> {
        val json = mutableMapOf<String, Any>()
        // Null fields are left out rather than stored, so an all-null instance gives an empty map.
        ogTitle?.let { json["ogTitle"] = it }
        ogDescription?.let { json["ogDescription"] = it }
        ogImage?.let { json["ogImage"] = it }
        return json
    }
}
