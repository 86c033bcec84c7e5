/*
 * Names the lifecycle states a session moves through, from none to active, ending or failed.
 */
package ly.ulink.sdk.models

/**
 * Session state enumeration for state management
 */
internal enum class SessionState {
    IDLE,           // No session
    INITIALIZING,   // Creating session
    ACTIVE,         // Session ready
    ENDING,         // Ending session
    FAILED          // Session failed
}
