package ly.ulink.sdk.listeners

import ly.ulink.sdk.models.ULinkLogEntry

/**
 * Interface for listening to SDK log entries
 */
interface OnLogListener {
    
    /**
     * Called when a log entry is created by the SDK
     * @param entry The log entry containing information about the log message
     */
    fun onLog(entry: ULinkLogEntry)
}
