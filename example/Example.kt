/*
 * Runs the SDK as an app would, Robolectric playing Android and the stand-in in stubs/ playing the
 * link backend, and prints what each listener receives. Run it with: mvn -B test -Dtest=Example
 */
package example

import android.net.Uri
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ly.ulink.sdk.ULink
import ly.ulink.sdk.listeners.OnLogListener
import ly.ulink.sdk.listeners.OnUnifiedLinkListener
import ly.ulink.sdk.models.ULinkConfig
import ly.ulink.sdk.models.ULinkLogEntry
import ly.ulink.sdk.models.ULinkResolvedData
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.LinkBackend

/**
 * The latch counts three deliveries, one for each slug in the loop below. Each slug reaches
 * exactly one listener.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val received = CountDownLatch(3)

    /**
     * `show` prints and counts down in one step, so every listener reports through the same latch
     * on whichever IO thread the SDK delivers on.
     */
    private fun show(listener: String, what: Any) = println("$listener: $what").also { received.countDown() }

    @Test
    fun run() = LinkBackend("example-key").use { backend ->
        backend.addLink("summer-sale", "dynamic", "https://shop.test/sale", buildJsonObject { put("discount", 20) })
        backend.addLink("open-app", "unified", "https://shop.test/app")
        // The key must match the backend's. Any other key gets 401 while tracking the
        // installation, and `initialize` then throws `IOException`.
        val config = ULinkConfig("example-key", backend.baseUrl)
        val ulink = runBlocking { ULink.initialize(RuntimeEnvironment.getApplication(), config) }
        ulink.setOnLinkListener { show("OnLinkListener", it) }
        ulink.setOnUnifiedLinkListener(object : OnUnifiedLinkListener {
            override fun onUnifiedLinkReceived(data: ULinkResolvedData) = show("OnUnifiedLinkListener", data)
        })
        ulink.setOnLogListener(object : OnLogListener {
            override fun onLog(entry: ULinkLogEntry) = show("OnLogListener", "[${entry.level}] ${entry.message}")
        })
        // summer-sale is dynamic and goes to `OnLinkListener`. open-app is unified and goes to
        // `OnUnifiedLinkListener`. no-such-link gets a 404, which `handleDeepLink` catches and
        // reports to `OnLogListener` as an error.
        for (slug in listOf("summer-sale", "open-app", "no-such-link")) {
            ulink.handleDeepLink(Uri.parse("https://links.test/$slug"))
        }
        // `handleDeepLink` returns at once and resolves on IO threads, so the test waits up to 10
        // seconds. `check` throws `IllegalStateException` if fewer than three deliveries arrived.
        check(received.await(10, TimeUnit.SECONDS)) { "not every link reached a listener" }
    }
}
