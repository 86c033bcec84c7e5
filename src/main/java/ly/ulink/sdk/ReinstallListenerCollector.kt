/*
 * Lets an OnReinstallListener collect reinstall events, calling onReinstallDetected in the
 * collecting coroutine for each emitted installation info.
 */
package ly.ulink.sdk

import kotlinx.coroutines.flow.FlowCollector
import ly.ulink.sdk.listeners.OnReinstallListener
import ly.ulink.sdk.models.ULinkInstallationInfo

internal class ReinstallListenerCollector(private val listener: OnReinstallListener) : FlowCollector<ULinkInstallationInfo> {
    override suspend fun emit(value: ULinkInstallationInfo) {
        listener.onReinstallDetected(value)
    }
}
