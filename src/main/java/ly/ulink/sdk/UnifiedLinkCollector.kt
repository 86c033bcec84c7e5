/*
 * Passes each resolved link emitted by a flow straight to the listener's onUnifiedLinkReceived, in
 * emission order, on the collecting coroutine.
 */
package ly.ulink.sdk

import kotlinx.coroutines.flow.FlowCollector
import ly.ulink.sdk.listeners.OnUnifiedLinkListener
import ly.ulink.sdk.models.ULinkResolvedData

/**
 * Collector that forwards each unified link to a listener
 */
internal class UnifiedLinkCollector(
    private val listener: OnUnifiedLinkListener
) : FlowCollector<ULinkResolvedData> {
    override suspend fun emit(value: ULinkResolvedData) {
        listener.onUnifiedLinkReceived(value)
    }
}
