/*
 * Returns the given Boolean unchanged; no waiting happens here.
 */
package ly.ulink.sdk

internal fun awaitBootstrapResult(result: Boolean): Boolean {
    return result
}
