/*
 * Bridges the suspending ULink.initialize to a CompletableFuture so callers outside coroutines can
 * wait on the result.
 */
package ly.ulink.sdk

import android.content.Context
import java.util.concurrent.CompletableFuture
import ly.ulink.sdk.models.ULinkConfig
import ly.ulink.sdk.network.HttpClient

internal suspend fun initializeAndComplete(
    context: Context,
    config: ULinkConfig,
    httpClient: HttpClient,
    future: CompletableFuture<ULink>
) {
    try {
        val instance = ULink.initialize(context, config, httpClient)
        future.complete(instance)
    } catch (e: Exception) {
        // get() on this future then rethrows the failure wrapped in an ExecutionException.
        future.completeExceptionally(e)
    }
}
