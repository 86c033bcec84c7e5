/*
 * Holds what the SDK needs to reach the link backend: the app's API key, the backend's base URL,
 * and whether debug logging is on.
 */
package ly.ulink.sdk.models

data class ULinkConfig @JvmOverloads constructor(
    val apiKey: String,
    val baseUrl: String,
    val debug: Boolean = false
)
