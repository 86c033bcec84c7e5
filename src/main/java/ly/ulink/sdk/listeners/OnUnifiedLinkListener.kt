package ly.ulink.sdk.listeners

import ly.ulink.sdk.models.ULinkResolvedData

/**
 * Unified listener interface for deep link events
 */
interface OnUnifiedLinkListener {
    
    /**
     * Called when a deep link is received
     * @param data The resolved link data
     */
    fun onUnifiedLinkReceived(data: ULinkResolvedData)
}
