/*
 * Passes its Boolean argument through unchanged, with no side effects.
 */
package ly.ulink.sdk

internal fun onStartResult(result: Boolean): Boolean = result
