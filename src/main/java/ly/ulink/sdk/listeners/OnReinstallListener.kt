package ly.ulink.sdk.listeners

import ly.ulink.sdk.models.ULinkInstallationInfo

/**
 * Listener interface for reinstall events
 */
fun interface OnReinstallListener {
    
    /**
     * Called when reinstall is detected
     * @param info The installation information
     */
    fun onReinstallDetected(info: ULinkInstallationInfo)
}
