/*
 * The SDK's entry point. initialize tracks the installation, starts a session and checks for a
 * deferred link against the backend at config.baseUrl; handleDeepLink resolves incoming links.
 * Results reach the app's listeners through shared flows that replay the latest link or reinstall.
 */
package ly.ulink.sdk

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CompletableFuture
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import ly.ulink.sdk.listeners.OnLinkListener
import ly.ulink.sdk.listeners.OnLogListener
import ly.ulink.sdk.listeners.OnReinstallListener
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

/**
 * The constructor is private. The suspend `initialize` builds an instance with the application
 * context and runs `bootstrap` before returning it.
 */
class ULink private constructor(
    private val context: Context,
    val config: ULinkConfig,
    private val httpClient: HttpClient
) {
    /**
     * With a `SupervisorJob`, one failed coroutine (a link, a session start) does not cancel its
     * siblings or the listener collectors. All work launched here runs on `Dispatchers.IO`.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The tests open this same preferences file. It keeps the installation id and the
     * deferred-check flag, so a later instance on the same device reuses both.
     */
    private val prefs = context.getSharedPreferences("ulink_prefs", Context.MODE_PRIVATE)

    /**
     * `replay = 1` keeps the latest link. A listener set after a link arrived, such as a deferred
     * link found during `initialize`, still receives it, but only that latest one.
     */
    private val _dynamicLinkStream = MutableSharedFlow<ULinkResolvedData>(replay = 1)
    private val _unifiedLinkStream = MutableSharedFlow<ULinkResolvedData>(replay = 1)
    /**
     * This stream is filled during `bootstrap`, before the app can set a listener. The replay is
     * what lets a later `OnReinstallListener` see the reinstall; the reinstall test registers
     * after `initialize` and gets exactly one.
     */
    internal val _reinstallDetectedStream = MutableSharedFlow<ULinkInstallationInfo>(replay = 1)
    /**
     * There is no replay, so a listener sees only entries logged after it subscribed. While
     * collectors lag, the 64-slot buffer lets `tryEmit` succeed without suspending. Once the
     * buffer is full, `tryEmit` returns false and the entry is lost.
     */
    private val _logStream = MutableSharedFlow<ULinkLogEntry>(extraBufferCapacity = 64)
    /**
     * This stays null until `trackInstallation` stores the parsed answer. It is still null if that
     * answer was not a JSON object.
     */
    internal var _installationInfo: ULinkInstallationInfo? = null

    /**
     * `startSession` moves the state IDLE → INITIALIZING → ACTIVE or FAILED. `endSession` moves it
     * ACTIVE → ENDING → IDLE.
     */
    internal var sessionState = SessionState.IDLE
        private set
    private var sessionId: String? = null

    /**
     * The id is computed once per instance: the stored id if one exists, otherwise a new UUID
     * saved with `apply` (an asynchronous write). Only null triggers a new id, so an empty stored
     * string is used as is; the refused-session test relies on this.
     */
    private val installationId: String by lazy {
        prefs.getString(KEY_INSTALLATION_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_INSTALLATION_ID, it).apply() }
    }

    /**
     * Each setter call launches another collector, and earlier ones stay subscribed. Setting a
     * listener twice therefore delivers to both.
     */
    fun setOnLinkListener(listener: OnLinkListener) = listen(_dynamicLinkStream, LinkListenerCollector(listener))

    fun setOnUnifiedLinkListener(listener: OnUnifiedLinkListener) =
        listen(_unifiedLinkStream, UnifiedLinkCollector(listener))

    fun setOnLogListener(listener: OnLogListener) = listen(_logStream, LogListenerCollector(listener))

    fun setOnReinstallListener(listener: OnReinstallListener) =
        listen(_reinstallDetectedStream, ReinstallListenerCollector(listener))

    // Undispatched, so the collector subscribes before this returns and misses nothing emitted next.
    private fun <T> listen(flow: Flow<T>, collector: FlowCollector<T>) {
        scope.launch(start = CoroutineStart.UNDISPATCHED) { flow.collect(collector) }
    }

    fun logDebug(message: String) {
        Log.d(TAG, message)
        emitLog("debug", message)
    }

    fun logWarning(message: String) {
        Log.w(TAG, message)
        emitLog("warning", message)
    }

    /**
     * Logcat receives the throwable with its stack trace. Listeners receive only its `toString`
     * appended to the message.
     */
    fun logError(message: String, error: Throwable? = null) {
        Log.e(TAG, message, error)
        emitLog("error", if (error == null) message else "$message: $error")
    }

    /**
     * The timestamp is wall-clock milliseconds at emission. `tryEmit` never suspends, so the log
     * functions work from non-suspending code.
     */
    private fun emitLog(level: String, message: String) {
        _logStream.tryEmit(ULinkLogEntry(level, message, System.currentTimeMillis()))
    }

    /** Resolves the link on the backend and hands it to the listener of its type. */
    fun handleDeepLink(uri: Uri) {
        scope.launch {
            try {
                emitLink(resolve("/sdk/resolve?url=" + URLEncoder.encode(uri.toString(), "UTF-8")))
            } catch (e: Exception) {
                logError("Error handling deep link $uri", e)
            }
        }
    }

    /** Once per installation, delivers the link that was clicked before the app was installed. */
    suspend fun checkDeferredLink() {
        // The flag is set before the referrer is read, so only the first call per installation
        // gets past here, whatever the outcome. Clearing the prefs allows one more check.
        if (prefs.getBoolean(KEY_DEFERRED_CHECKED, false)) return
        prefs.edit().putBoolean(KEY_DEFERRED_CHECKED, true).apply()
        val client = InstallReferrerClient.newBuilder(context).build()
        // This suspends until `InstallReferrerListener` resumes with the click id. The tests show
        // the id is read from click_id in the referrer string, is null when click_id is missing or
        // setup fails, and that the connection is ended.
        val clickId = suspendCoroutine { client.startConnection(InstallReferrerListener(client, this, it)) }
        // Null and empty both mean there was no click, so no request is made.
        if (clickId.isNullOrEmpty()) return
        emitLink(resolve("/sdk/deferred?clickId=" + URLEncoder.encode(clickId, "UTF-8")))
    }

    suspend fun startSession(): Boolean {
        // Any state other than IDLE or FAILED is not restarted; what is passed on is whether the
        // session is already ACTIVE.
        if (sessionState != SessionState.IDLE && sessionState != SessionState.FAILED) {
            return onStartResult(sessionState == SessionState.ACTIVE)
        }
        sessionState = SessionState.INITIALIZING
        // The status is not checked here, so a 400 body is parsed like a 200 one and its error
        // text reaches the log. Only a thrown exception, such as a failed connection, becomes an
        // error response built from the exception's text.
        val response = try {
            ULinkSessionResponse.fromJson(post("/sdk/sessions/start", ULinkSession(installationId).toJson()).body)
        } catch (e: Exception) {
            ULinkSessionResponse.error(e.toString())
        }
        sessionId = response.sessionId
        sessionState = if (response.success) SessionState.ACTIVE else SessionState.FAILED
        if (!response.success) logError("Session start failed: ${response.error}")
        return onStartResult(response.success)
    }

    suspend fun endSession(): Boolean {
        val id = sessionId
        // Only an ACTIVE session with a known id can be ended. Otherwise this returns false
        // without sending a request.
        if (sessionState != SessionState.ACTIVE || id == null) return false
        sessionState = SessionState.ENDING
        val ended = try {
            ULinkSessionResponse.fromJson(post("/sdk/sessions/$id/end", emptyMap()).body).success
        } catch (e: Exception) {
            false
        }
        if (!ended) logError("Session end failed for $id")
        // The local session is dropped whether or not the backend confirmed, so `startSession` can
        // run again afterwards.
        sessionId = null
        sessionState = SessionState.IDLE
        return ended
    }

    /**
     * Nothing here catches a failure in `trackInstallation`, so it propagates out of `initialize`.
     * `startSession` runs in its own coroutine in `scope`, and `sessionReady` is completed only
     * after it returns.
     */
    private suspend fun bootstrap() {
        trackInstallation()
        val sessionReady = CompletableFuture<Void?>()
        scope.launch {
            startSession()
            sessionReady.complete(null)
        }
        waitForSessionInitialization(sessionReady)
        checkDeferredLinkDuringSetup()
        // The value passed in is true only when tracking produced info and the session reached
        // ACTIVE.
        val ready = awaitBootstrapResult(_installationInfo != null && sessionState == SessionState.ACTIVE)
        if (config.debug) logDebug("Initialized; installation tracked and session active: $ready")
    }

    private suspend fun trackInstallation() {
        // Only `installationId` comes from stored state. The other fields are read from the device
        // and locale on each call.
        val installation = ULinkInstallation(
            installationId = installationId,
            deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID),
            deviceModel = Build.MODEL,
            osName = "Android",
            osVersion = Build.VERSION.RELEASE,
            appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName,
            language = Locale.getDefault().toLanguageTag(),
            timezone = TimeZone.getDefault().id
        )
        // `orThrow` turns a non-2xx status into `IOException`; for example, a wrong key gives
        // "Backend answered 401: …". A 2xx body that is not a JSON object leaves
        // `_installationInfo` null instead of throwing.
        _installationInfo = ULinkInstallationInfo.fromJson(post("/sdk/installations/track", installation.toJson()).orThrow())
        // `== true` also skips the emission when the info is null.
        if (_installationInfo?.isReinstall == true) emitReinstallDetected()
    }

    private suspend fun resolve(path: String): ULinkResolvedData {
        // A non-2xx status throws `IOException`, and an unparsable 2xx body throws
        // `IllegalArgumentException`. Both propagate to the caller of `resolve`.
        val body = httpClient.get(url(path), headers()).orThrow()
        return requireNotNull(ULinkResolvedData.fromJson(body)) { "Unreadable link data: $body" }
    }

    /**
     * Only UNIFIED goes to the unified stream. Every other type goes to the dynamic stream,
     * including DYNAMIC, which `fromJsonObject` picks for unknown or missing types. With no
     * subscriber, `emit` just stores the value for replay.
     */
    private suspend fun emitLink(data: ULinkResolvedData) {
        (if (data.type == ULinkType.UNIFIED) _unifiedLinkStream else _dynamicLinkStream).emit(data)
    }

    private suspend fun post(path: String, body: Map<String, Any>) =
        httpClient.post(url(path), body, headers())

    private fun url(path: String) = config.baseUrl.trimEnd('/') + path

    private fun headers() = mapOf("X-App-Key" to config.apiKey)

    private fun HttpClient.Response.orThrow(): String =
        if (statusCode in 200..299) body else throw IOException("Backend answered $statusCode: $body")

    companion object {
        private const val TAG = "ULink"
        private const val KEY_INSTALLATION_ID = "installation_id"
        private const val KEY_DEFERRED_CHECKED = "deferred_checked"

        // This returns only after `bootstrap` has run. The tests expect `IOException` for a wrong
        // key or a stopped backend.
        suspend fun initialize(context: Context, config: ULinkConfig, httpClient: HttpClient = HttpClient()): ULink =
            ULink(context.applicationContext, config, httpClient).apply { bootstrap() }

        @JvmStatic
        fun initialize(
            context: Context,
            config: ULinkConfig,
            onSuccess: (ULink) -> Unit,
            onError: ((Throwable) -> Unit)?
        ) {
            // Each call creates a new scope that is not tied to any instance. The tests show
            // `onSuccess` receiving the instance for a good key and `onError` receiving the
            // failure for a wrong one.
            CoroutineScope(Dispatchers.IO).launch { initializeAndNotify(context, config, onSuccess, onError) }
        }

        @JvmStatic
        fun initializeAsync(context: Context, config: ULinkConfig): CompletableFuture<ULink> {
            // The tests show the future completing with the instance, or failing so that `get`
            // throws `ExecutionException` caused by the `IOException`.
            val future = CompletableFuture<ULink>()
            CoroutineScope(Dispatchers.IO).launch { initializeAndComplete(context, config, HttpClient(), future) }
            return future
        }
    }
}
