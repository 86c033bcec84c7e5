/*
 * Turns the suspending ULink.initialize into callback style, handing the instance to onSuccess or
 * the exception to onError.
 */
package ly.ulink.sdk

import android.content.Context
import android.util.Log
import ly.ulink.sdk.models.ULinkConfig

internal suspend fun initializeAndNotify(
    context: Context,
    config: ULinkConfig,
    onSuccess: (ULink) -> Unit,
    onError: ((Throwable) -> Unit)?
) {
    try {
        val instance = ULink.initialize(context, config)
        // Exceptions thrown by onSuccess itself land in the same catch and reach onError too.
        onSuccess(instance)
    } catch (e: Exception) {
        if (onError != null) {
            onError(e)
        } else {
            Log.e("ULink", "Initialization failed (no onError handler provided): ${e.message}", e)
        }
    }
}
