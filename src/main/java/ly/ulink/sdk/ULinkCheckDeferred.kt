/*
 * Runs the deferred link check and logs any exception instead of letting it propagate to setup.
 */
package ly.ulink.sdk

/**
 * Check for deferred deep link during setup
 */
internal suspend fun ULink.checkDeferredLinkDuringSetup() {
    try {
        checkDeferredLink()
    } catch (e: Exception) {
        logError("Error checking deferred link during setup", e)
    }
}
