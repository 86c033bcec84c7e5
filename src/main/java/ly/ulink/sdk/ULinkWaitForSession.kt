/*
 * Waits for the session future to complete; any failure is swallowed and logged only in debug
 * mode, so the caller proceeds either way.
 */
package ly.ulink.sdk

import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.future.await

/**
 * Wait for session initialization
 */
internal suspend fun ULink.waitForSessionInitialization(future: CompletableFuture<Void?>) {
    try {
        future.await() // Suspends until session is ready
    } catch (e: Exception) {
        if (config.debug) {
            logError("Error waiting for session initialization", e)
        }
    }
}
