/*
 * Adapts an OnLinkListener to a FlowCollector so it can collect resolved link data directly.
 */
package ly.ulink.sdk

import kotlinx.coroutines.flow.FlowCollector
import ly.ulink.sdk.listeners.OnLinkListener
import ly.ulink.sdk.models.ULinkResolvedData

internal class LinkListenerCollector(private val listener: OnLinkListener) : FlowCollector<ULinkResolvedData> {
    override suspend fun emit(value: ULinkResolvedData) {
        listener.onLinkReceived(value)
    }
}
