/*
 * One entry of the SDK's log: its level ("debug", "warning" or "error"), message and time in
 * milliseconds.
 */
package ly.ulink.sdk.models

data class ULinkLogEntry(
    val level: String,
    val message: String,
    val timestamp: Long
)
