/*
 * Adapts the Play Install Referrer callback API to a suspended coroutine. The listener resumes the
 * continuation with the click_id found in the install referrer, or with null on any error or
 * unsupported state. Every setup outcome also ends the client connection. Debug logging happens
 * only when config.debug is set.
 */
package ly.ulink.sdk

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Install Referrer client state listener
 */
internal class InstallReferrerListener(
    private val referrerClient: InstallReferrerClient,
    private val ulink: ULink,
    private val continuation: Continuation<String?>
) : InstallReferrerStateListener {

    /**
     * Each branch resumes the continuation once, because a Kotlin continuation throws
     * IllegalStateException if resumed twice.
     */
    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        when (responseCode) {
            InstallReferrerClient.InstallReferrerResponse.OK -> {
                try {
                    // Reading the referrer can throw RemoteException, and the catch turns that
                    // into a null result.
                    val response = referrerClient.installReferrer
                    // The referrer is a query string joined by &, so "utm_source=x&click_id=abc"
                    // yields "abc", and a referrer without click_id yields null.
                    val referrer = response.installReferrer

                    if (ulink.config.debug) {
                        ulink.logDebug("Install Referrer raw: $referrer")
                    }

                    // Parse click_id from referrer
                    val clickId = referrer.split("&")
                        .find { it.startsWith("click_id=") }
                        ?.substringAfter("click_id=")

                    if (ulink.config.debug) {
                        ulink.logDebug("Extracted clickId: ${clickId ?: "not found"}")
                    }

                    // A bare "click_id=" yields an empty string, not null.
                    continuation.resume(clickId)
                } catch (e: Exception) {
                    if (ulink.config.debug) {
                        ulink.logError("Error parsing Install Referrer", e)
                    }
                    continuation.resume(null)
                } finally {
                    referrerClient.endConnection()
                }
            }

            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                if (ulink.config.debug) {
                    ulink.logWarning("Install Referrer not supported on this device")
                }
                // The caller treats an unsupported device like a missing click_id and gets no
                // error.
                continuation.resume(null)
                referrerClient.endConnection()
            }

            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                if (ulink.config.debug) {
                    ulink.logWarning("Install Referrer service unavailable")
                }
                continuation.resume(null)
                referrerClient.endConnection()
            }

            else -> {
                // Any other code, such as DEVELOPER_ERROR, is only logged and also results in
                // null.
                if (ulink.config.debug) {
                    ulink.logWarning("Install Referrer response code: $responseCode")
                }
                continuation.resume(null)
                referrerClient.endConnection()
            }
        }
    }

    override fun onInstallReferrerServiceDisconnected() {
        if (ulink.config.debug) {
            ulink.logDebug("Install Referrer service disconnected")
        }
        // Don't reconnect, just resume with null
        continuation.resume(null)
    }
}
