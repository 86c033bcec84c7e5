/*
 * Adapts an OnLogListener to a FlowCollector and forwards each collected log entry to onLog.
 */
package ly.ulink.sdk

import kotlinx.coroutines.flow.FlowCollector
import ly.ulink.sdk.listeners.OnLogListener
import ly.ulink.sdk.models.ULinkLogEntry

internal class LogListenerCollector(private val listener: OnLogListener) : FlowCollector<ULinkLogEntry> {
    override suspend fun emit(value: ULinkLogEntry) {
        listener.onLog(value)
    }
}
