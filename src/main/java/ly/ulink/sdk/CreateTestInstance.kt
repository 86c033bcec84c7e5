/*
 * Builds a ULink through ULink.initialize with a caller-supplied HttpClient and returns the
 * initialized instance unchanged.
 */
package ly.ulink.sdk

import android.content.Context
import ly.ulink.sdk.models.ULinkConfig
import ly.ulink.sdk.network.HttpClient

internal suspend fun createTestInstance(
    context: Context,
    config: ULinkConfig,
    httpClient: HttpClient
): ULink {
    return ULink.initialize(context, config, httpClient)
}
