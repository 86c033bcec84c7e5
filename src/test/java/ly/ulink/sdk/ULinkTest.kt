/*
 * Drives `ULink` against the in-process `LinkBackend` under Robolectric. It checks the three
 * initialize paths, reinstall detection, session start and end, the models' JSON parsing, routing
 * of links to listeners, and the install referrer path. Listeners are mostly set after
 * initialization, relying on the flows' replay for links and reinstalls found during setup. Shared
 * preferences are cleared or seeded to act as a new or altered installation.
 */
package ly.ulink.sdk

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import ly.ulink.sdk.listeners.OnLogListener
import ly.ulink.sdk.listeners.OnUnifiedLinkListener
import ly.ulink.sdk.models.SessionState
import ly.ulink.sdk.models.ULinkConfig
import ly.ulink.sdk.models.ULinkInstallation
import ly.ulink.sdk.models.ULinkInstallationInfo
import ly.ulink.sdk.models.ULinkLogEntry
import ly.ulink.sdk.models.ULinkResolvedData
import ly.ulink.sdk.models.ULinkSession
import ly.ulink.sdk.models.ULinkSessionResponse
import ly.ulink.sdk.models.ULinkType
import ly.ulink.sdk.network.HttpClient
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.LinkBackend

@RunWith(RobolectricTestRunner::class)
class ULinkTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new test-class instance per test, so each test gets its own server and port.
     */
    private val backend = LinkBackend("key")
    private val good = ULinkConfig("key", backend.baseUrl)
    private val wrong = ULinkConfig("other", backend.baseUrl)

    @After
    fun stop() = backend.close()

    /**
     * This is the same file `ULink` opens, so a test can clear or seed the installation id.
     */
    private val prefs get() = context.getSharedPreferences("ulink_prefs", Context.MODE_PRIVATE)

    /**
     * `runBlocking` waits for `createTestInstance`. Anything it throws reaches the caller, which
     * the failure assertions rely on.
     */
    private fun start(config: ULinkConfig = good) = runBlocking { createTestInstance(context, config, HttpClient()) }

    @Test
    fun suspendInitializeTracksAndStartsSessionOrThrows() {
        val ulink = start()
        assertFalse(ulink._installationInfo!!.isReinstall)
        assertEquals(SessionState.ACTIVE, ulink.sessionState)
        // Exactly one session was started, and it is still active.
        assertEquals(listOf(true), backend.sessions.values.toList())
        // A wrong key gets 401 while tracking. After `close`, no server listens and the connection
        // fails. Both surface as `IOException`.
        assertThrows(IOException::class.java) { start(wrong) }
        backend.close()
        assertThrows(IOException::class.java) { start() }
    }

    @Test
    fun callbackInitializeReachesOnSuccessOrOnError() {
        // Either callback completes the same future, and only a successful initialization puts a
        // `ULink` in it.
        for ((config, succeeds) in listOf(good to true, wrong to false)) {
            val result = CompletableFuture<Any>()
            ULink.initialize(context, config, { result.complete(it) }, { result.complete(it) })
            // `get` waits up to 10 seconds. A timeout throws `TimeoutException` and fails the
            // test.
            assertEquals(succeeds, result.get(10, TimeUnit.SECONDS) is ULink)
        }
    }

    @Test
    fun asyncInitializeCompletesTheFuture() {
        assertEquals(SessionState.ACTIVE, ULink.initializeAsync(context, good).get(10, TimeUnit.SECONDS).sessionState)
        // `get` wraps the failure in `ExecutionException`.
        val failure = assertThrows(ExecutionException::class.java) { ULink.initializeAsync(context, wrong).get(10, TimeUnit.SECONDS) }
        assertTrue(failure.cause is IOException)
    }

    @Test
    fun reinstallReachesListenerRegisteredAfterInitialize() {
        // Fixing `ANDROID_ID` makes both initializations send the same `deviceId`, which the
        // backend uses to key installations.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        val first = start()._installationInfo!!.installationId
        // Clearing the prefs forgets the installation id, so the next instance generates a new
        // UUID on the same device. `commit` writes synchronously before `start` reads the prefs.
        prefs.edit().clear().commit()
        val received = mutableListOf<ULinkInstallationInfo>()
        // The listener is set after `initialize` returns. It still receives the reinstall through
        // replay.
        start().setOnReinstallListener { received.add(it) }
        assertEquals(1, received.size)
        assertTrue(received[0].isReinstall)
        assertEquals(first, received[0].previousInstallationId)
    }

    @Test
    fun sessionEndsAndStartsAgain() = runBlocking {
        val ulink = start()
        // The backend marks that session false, and the SDK drops back to IDLE.
        assertTrue(ulink.endSession())
        assertEquals(SessionState.IDLE, ulink.sessionState)
        assertEquals(listOf(false), backend.sessions.values.toList())
        // There is no active session now, so this returns false without a request.
        assertFalse(ulink.endSession())
        // From IDLE a new session starts, and the backend now holds one ended session and one
        // active session.
        assertTrue(ulink.startSession())
        assertEquals(SessionState.ACTIVE, ulink.sessionState)
    }

    @Test
    fun refusedSessionIsLoggedToTheLogListenerAndFails() = runBlocking {
        // `ULink` uses the empty id as is. The backend answers 400 with "installationId is
        // required", so the session fails.
        prefs.edit().putString("installation_id", "").commit()
        val ulink = start()
        assertEquals(SessionState.FAILED, ulink.sessionState)
        val result = CompletableFuture<ULinkLogEntry>()
        // The log flow has no replay, so only the error from the next `startSession` reaches this
        // listener.
        ulink.setOnLogListener(object : OnLogListener {
            override fun onLog(entry: ULinkLogEntry) { result.complete(entry) }
        })
        // FAILED permits a retry, which fails the same way.
        assertFalse(ulink.startSession())
        assertEquals(SessionState.FAILED, ulink.sessionState)
        assertEquals("error", result.get(10, TimeUnit.SECONDS).level)
        assertTrue(result.get().message.contains("installationId is required"))
    }

    @Test
    fun modelsReadTheBackendsAnswers() {
        // The assertions show that the string "TRUE" counts as success, a missing success reads as
        // false, and unparsable text gives a failed response rather than an exception.
        assertTrue(ULinkSessionResponse.fromJson("""{"success":"TRUE","sessionId":"s"}""").success)
        assertFalse(ULinkSessionResponse.fromJson("""{"sessionId":"s"}""").success)
        assertFalse(ULinkSessionResponse.fromJson("not json").success)
        // Explicit JSON nulls are expected to equal omitted fields.
        assertEquals(ULinkSessionResponse(true), ULinkSessionResponse.fromJson("""{"success":true,"sessionId":null,"error":null}"""))
        assertEquals(ULinkInstallation("i"), ULinkInstallation.fromJson("""{"installationId":"i","deviceId":null,"osName":null}"""))
        // The expected map holds only the two fields that were given.
        assertEquals(mapOf("installationId" to "i", "batteryLevel" to 5), ULinkSession("i", batteryLevel = 5).toJson())
        // Type "other" falls back to DYNAMIC. The parameters stay a raw `JsonObject`, readable as
        // a map of `JsonElement` values.
        val dynamic = ULinkResolvedData.fromJson("""{"slug":"a","type":"other","parameters":{"k":1}}""")!!
        assertEquals(ULinkType.DYNAMIC, dynamic.type)
        assertEquals(JsonPrimitive(1), (dynamic.parameters as Map<*, *>)["k"])
        // An array is not a JSON object, so `fromJson` returns null.
        assertNull(ULinkInstallationInfo.fromJson("[1]"))
    }

    @Test
    fun linksReachOnlyTheListenerOfTheirType() {
        backend.addLink("promo", "dynamic", "https://example.com/promo")
        // "UNIFIED" still resolves as unified because the comparison ignores case.
        backend.addLink("app", "UNIFIED")
        val ulink = start()
        val dynamic = mutableListOf<String?>()
        val unified = mutableListOf<String?>()
        val errors = mutableListOf<String>()
        // One count per slug: promo to the dynamic listener, app to the unified one, and missing
        // to the log as an error.
        val done = CountDownLatch(3)
        ulink.setOnLinkListener { dynamic.add(it.slug); done.countDown() }
        ulink.setOnUnifiedLinkListener(object : OnUnifiedLinkListener {
            override fun onUnifiedLinkReceived(data: ULinkResolvedData) { unified.add(data.slug); done.countDown() }
        })
        ulink.setOnLogListener(object : OnLogListener {
            override fun onLog(entry: ULinkLogEntry) { errors.add(entry.level); done.countDown() }
        })
        // The three resolutions run concurrently. Each list is compared as a single element, so
        // their order does not matter.
        for (slug in listOf("promo", "app", "missing")) ulink.handleDeepLink(Uri.parse("https://links.test/$slug"))
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertEquals(listOf("promo"), dynamic)
        assertEquals(listOf("app"), unified)
        // Only one entry arrives. Debug is off, and nothing logged before the listener subscribed
        // is replayed.
        assertEquals(listOf("error"), errors)
    }

    @Test
    fun deferredLinkIsDeliveredOncePerInstallation() {
        backend.addLink("promo", "dynamic")
        // Click c1 points at promo, and the backend's deferred lookup answers with that link.
        backend.addClick("c1", "promo")
        var referrerReads = 0
        // This intent and component are registered below, so the referrer client has a service to
        // bind to under Robolectric.
        val intent = Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE")
        val component = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = component.packageName
            longVersionCode = 90000000
        })
        shadowOf(context.packageManager).addResolveInfoForIntent(intent.setComponent(component), ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = component.packageName; name = component.className }
        })
        // Android calls onServiceDisconnected only when a bound service dies, not on unbindService.
        shadowOf(context).setUnbindServiceCallsOnServiceDisconnected(false)
        // Binding the intent hands back this in-process service. Each read increments
        // `referrerReads` and returns a referrer carrying click_id=c1.
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(intent, component, object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle) = Bundle().apply {
                referrerReads++
                putString("install_referrer", "utm_source=ad&click_id=c1")
            }
        })
        val received = mutableListOf<String?>()
        // The click is found during setup, and the listener set afterwards still gets promo
        // through replay.
        initialize().setOnLinkListener { received.add(it.slug) }
        assertEquals(listOf("promo"), received)
        // The second initialization is expected to find the deferred flag already set, so the
        // service is read only once.
        initialize()
        assertEquals(1, referrerReads)
    }

    // Initializes off the main thread while this one plays the main looper, which delivers the binding.
    private fun initialize(): ULink {
        val future = ULink.initializeAsync(context, good)
        // Each turn runs main-looper tasks due within the next 10 ms of simulated time.
        while (!future.isDone) shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
        return future.get()
    }

    @Test
    fun installReferrerListenerReadsTheClickId() {
        val ulink = start()
        // `clickId` runs the listener against a client that is always ready and returns the given
        // referrer. It captures what the continuation resumes with; "unset" remains if it never
        // resumes.
        fun clickId(code: Int, referrer: String = ""): String? {
            var result: String? = "unset"
            var ended = false
            val client = object : InstallReferrerClient() {
                override fun isReady() = true
                override fun startConnection(listener: InstallReferrerStateListener) = Unit
                // This records that the listener closed the connection.
                override fun endConnection() { ended = true }
                override fun getInstallReferrer() = ReferrerDetails(Bundle().apply { putString("install_referrer", referrer) })
            }
            // This continuation runs its lambda directly on the calling thread, so `result` is set
            // before `onInstallReferrerSetupFinished` returns.
            InstallReferrerListener(client, ulink, Continuation(EmptyCoroutineContext) { result = it.getOrThrow() })
                .onInstallReferrerSetupFinished(code)
            assertTrue(ended)
            return result
        }
        // click_id present gives its value, missing gives null, present but empty gives "", and a
        // setup code other than OK gives null.
        assertEquals("abc", clickId(InstallReferrerResponse.OK, "utm_source=x&click_id=abc"))
        assertNull(clickId(InstallReferrerResponse.OK, "utm_source=x"))
        assertEquals("", clickId(InstallReferrerResponse.OK, "utm_source=x&click_id="))
        assertNull(clickId(InstallReferrerResponse.FEATURE_NOT_SUPPORTED))
    }
}
