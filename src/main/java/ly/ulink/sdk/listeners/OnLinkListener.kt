package ly.ulink.sdk.listeners

import ly.ulink.sdk.models.ULinkResolvedData

/**
 * Listener interface for deep link events
 */
fun interface OnLinkListener {
    
    /**
     * Called when a deep link is received
     * @param data The resolved link data
     */
    fun onLinkReceived(data: ULinkResolvedData)
}
