/*
 * Emits the stored installation info to reinstall subscribers; _installationInfo must already be
 * set.
 */
package ly.ulink.sdk

internal suspend fun ULink.emitReinstallDetected() {
    _reinstallDetectedStream.emit(_installationInfo!!)
}
