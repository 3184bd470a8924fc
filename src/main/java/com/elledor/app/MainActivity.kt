/*
 * Hosts a full-screen WebView that serves the bundled web UI from app assets under a fixed https
 * domain, and exposes a JavaScript bridge through which that page drives VPN connect and
 * disconnect, key sync, pings, HTTP diagnostics, news notifications, auto-connect settings and app
 * updates. Bridge calls hand their work to coroutines, and results go back to the page as window
 * CustomEvents named "vf:*", dispatched by posting evaluateJavascript on the WebView. A connect
 * request is synced with the key manager, validated into a PendingVpnConnect by prepareLocal,
 * saved as the notification target, passed through the system VPN consent if needed, and started
 * by startPreparedTunnel under the shared lifecycle mutex. At each stage the request checks the
 * settings generation and fast-connect epoch generation it captured, so a superseded request stops
 * quietly. sendVpnState sends each state to the log, haptics, the page, the notification, the AWG
 * monitor service and the speed loop.
 */
package com.elledor.app

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.util.LruCache
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.webkit.WebViewAssetLoader
import com.elledor.app.autoconnect.AutoConnectStore
import com.elledor.app.diagnostics.DiagnosticSessionManager
import com.elledor.app.news.NewsNotificationScheduler
import com.elledor.app.news.NewsNotificationStore
import com.elledor.app.update.RemoteVersion
import com.elledor.app.update.UpdateManager
import com.elledor.app.vpn.AwgNotificationMonitorService
import com.elledor.app.vpn.AwgTunnelController
import com.elledor.app.vpn.FreedomVpnService
import com.elledor.app.vpn.VpnConnectionLifecycle
import com.elledor.app.vpn.VpnControlClient
import com.elledor.app.vpn.VpnFastConnect
import com.elledor.app.vpn.VpnInstalledApps
import com.elledor.app.vpn.VpnKeyStore
import com.elledor.app.vpn.VpnKeySyncManager
import com.elledor.app.vpn.VpnNotificationController
import com.elledor.app.vpn.VpnNotificationStore
import com.elledor.app.vpn.VpnSyncDecision
import com.elledor.app.vpn.VpnXrayStore
import com.elledor.app.vpn.XrayTunnelController
import com.elledor.core.DeviceIdentity
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.amnezia.awg.crypto.Key
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Main.immediate runs a
     * launch started on the main thread at once until its first suspension. Bridge methods run on
     * the WebView's bridge thread, so launching here moves their work onto the main thread. The
     * scope is cancelled in onDestroy.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val vpnKeySync by lazy { VpnKeySyncManager(this) }
    /**
     * The AWG controller comes from getInstance, while a new Xray controller is built for each
     * activity instance; both are created on first use.
     */
    internal val awgTunnel by lazy { AwgTunnelController.getInstance(this) }
    internal val xrayTunnel by lazy { XrayTunnelController(this) }
    /**
     * A getter with no backing field, so every use refers to the same DiagnosticSessionManager
     * object that onCreate attaches.
     */
    internal val diagnosticLogger: DiagnosticSessionManager get() = DiagnosticSessionManager
    /**
     * Holds the request waiting for the VPN consent dialog; the launcher callback takes it and
     * clears it, and endVpnSessionInner clears it too, so a late consent result is then dropped.
     */
    internal var pendingVpnConnect: PendingVpnConnect? = null
    /**
     * The mutex belongs to VpnConnectionLifecycle rather than to this activity, so tunnel start
     * and stop here are serialised with any other code holding the same mutex.
     */
    internal val vpnLifecycleMutex = VpnConnectionLifecycle.mutex
    /**
     * Set when a connect reaches CHECKING and cleared on CONNECTED, ERROR, permission denial or
     * disconnect; while it is set, reconcileActiveVpnPresentation does not re-announce an existing
     * tunnel.
     */
    internal var connectInFlight = false
    /**
     * Both generations stay at -1 until the first connect records the values it started under.
     */
    internal var connectGeneration = -1L
    internal var connectSettingsGeneration = -1L
    internal var downloadedUpdate: DownloadedApk? = null
    /**
     * Absolute path of the APK whose installer was last opened; onResume compares it so it offers
     * the same file only once.
     */
    internal var installerOfferedFor: String? = null
    /**
     * Allows only one VPN consent dialog at a time: a second request that needs consent while this
     * is set fails with VPN_PERMISSION_REQUIRED instead of launching again.
     */
    private var permissionRequestInFlight = false
    /**
     * Volatile because startUpdate reads it on the bridge thread while the coroutine that replaces
     * it is managed on the main thread.
     */
    @Volatile internal var updateDownloadJob: Job? = null
    private val connectivityManager by lazy { getSystemService(ConnectivityManager::class.java) }
    /**
     * Set only after registration returns without throwing, so onDestroy unregisters only a
     * callback that was registered.
     */
    private var networkCallbackRegistered = false

    private var speedJob: Job? = null
    private var vpnHapticJob: Job? = null
    /**
     * Previous traffic sample for the speed loop; null means there is no baseline, and the next
     * sample only sets one.
     */
    private var lastRxBytes: Long? = null
    private var lastTxBytes: Long? = null
    private var lastSpeedAtNanos = 0L
    /**
     * Set in onResume and cleared in onPause; haptics and the speed loop check it so they do
     * nothing in the background.
     */
    private var activityForeground = false

    // PNG-иконки приложений, размер кэша считается в байтах.
    private val appIconCache = object : LruCache<String, ByteArray>(ICON_CACHE_BYTES) {
        // 6291456 bytes is 6 × 1024 × 1024, so the cache keeps PNGs until their byte lengths
        // together pass 6 MiB and then evicts the least recently used.
        override fun sizeOf(key: String, value: ByteArray): Int = value.size
    }

    /**
     * Every event, whatever network it names, leads to the same full re-read of all networks in
     * notifyNetworkChange.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = notifyNetworkChange()
        override fun onLost(network: Network) = notifyNetworkChange()
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = notifyNetworkChange()
    }

    /**
     * The defaults take the epoch generation, the lifecycle generation and the start time when the
     * object is built, so callers copy in the values of the original request to keep it tied to
     * that request. key is filled only for AWG and xray only for XRAY; a non-null retryToken
     * allows one re-provision after a failed start.
     */
    internal data class PendingVpnConnect(
        val generation: Long = VpnFastConnect.epoch.generation,
        val settingsGeneration: Long = VpnConnectionLifecycle.generation,
        val startedAt: Long = SystemClock.elapsedRealtime(),
        val retryToken: String? = null,
        val server: VpnControlClient.Server,
        val key: VpnKeyStore.Record? = null,
        val xray: VpnXrayStore.Record? = null,
        val adguardDns: Boolean,
        val engine: TunnelEngine,
        val routingPolicy: AppRoutingPolicy
    )

    /**
     * NONE is rejected with VPN_PROTOCOL_NOT_SELECTED by both prepareLocal and
     * startPreparedTunnel.
     */
    internal enum class TunnelEngine { NONE, AWG, XRAY }

    internal data class DownloadedApk(val file: File, val remote: RemoteVersion)

    /**
     * selectedOnly is true only when the page asked for "selected" mode and at least one installed
     * package is left after sanitising.
     */
    internal data class AppRoutingPolicy(
        val selectedOnly: Boolean,
        val allowedApps: Set<String>
    )

    private var pingResultReceiver: BroadcastReceiver? = null
    private var xrayStatsReceiver: BroadcastReceiver? = null

    /**
     * Written by the Xray stats receiver and read by the speed loop coroutine, hence Volatile; it
     * keeps the last non-negative rx/tx pair.
     */
    @Volatile private var latestXrayCounters: Pair<Long, Long>? = null

    private lateinit var webView: WebView
    /**
     * Becomes true on the first onPageFinished; notifyAppActive does nothing until then.
     */
    private var webUiReady = false
    /**
     * Reported to the page once, as bootLaunch on the first "page-loaded" app-active event, and
     * then cleared.
     */
    private var launchedFromBoot = false

    /**
     * Maps requests for /app/<path> on APP_DOMAIN to assets/app/<path>. When the asset cannot be
     * opened the handler returns null, assetLoader then returns null, and shouldInterceptRequest
     * moves on to its other checks.
     */
    private val assetLoader = WebViewAssetLoader.Builder()
        .setDomain(APP_DOMAIN)
        .addPathHandler("/app/") { path ->
            try {
                val assetPath = "app/" + path
                // The MIME type comes only from the file extension; for example "app/main.mjs"
                // becomes application/javascript and "app/photo.jpg" falls to
                // application/octet-stream.
                val mime = when {
                    assetPath.endsWith(".js") || assetPath.endsWith(".mjs") -> "application/javascript"
                    assetPath.endsWith(".css") -> "text/css"
                    assetPath.endsWith(".html") -> "text/html"
                    assetPath.endsWith(".json") -> "application/json"
                    assetPath.endsWith(".svg") -> "image/svg+xml"
                    assetPath.endsWith(".png") -> "image/png"
                    assetPath.endsWith(".webp") -> "image/webp"
                    assetPath.endsWith(".woff2") -> "font/woff2"
                    else -> "application/octet-stream"
                }
                WebResourceResponse(mime, "utf-8", assets.open(assetPath))
            } catch (e: IOException) {
                null
            }
        }
        .build()

    /**
     * The flag is cleared before anything else, so a later request can launch the dialog even when
     * this result is dropped. A result for a request that was taken away or superseded is ignored;
     * a refusal reports DISCONNECTED with VPN_PERMISSION_DENIED, and consent starts the tunnel.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        diagnosticLogger.event(
            "VPN_PERMISSION_RESULT",
            "resultCode=${result.resultCode}"
        )
        permissionRequestInFlight = false
        val pending = pendingVpnConnect ?: return@registerForActivityResult
        pendingVpnConnect = null
        if (!isCurrent(pending)) return@registerForActivityResult
        if (result.resultCode != RESULT_OK) {
            connectInFlight = false
            sendVpnState("DISCONNECTED", message = "VPN_PERMISSION_DENIED")
        } else {
            startPreparedTunnel(pending)
        }
    }

    /**
     * The result is not used; notifications are only requested here.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Diagnostics are attached first so that the activity events below already go into the
        // session log, and the listener forwards session state changes to the page as
        // vf:diagnosticlog.
        DiagnosticSessionManager.attach(applicationContext)
        DiagnosticSessionManager.setListener { state ->
            sendDiagnosticLogEvent(state.state, state.filename, state.message)
        }
        diagnosticLogger.event(
            "ACTIVITY_CREATE",
            "recreated=${savedInstanceState != null}"
        )
        // Comparing with == true makes both a null intent and a missing extra count as a normal
        // launch.
        launchedFromBoot = intent?.getBooleanExtra(EXTRA_BOOT_LAUNCH, false) == true
        enableEdgeToEdge()
        WindowCompat.setDecorFitsSystemWindows(window, false)
        webView = WebView(this).apply {
            setBackgroundColor(Color.BLACK)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.databaseEnabled = true
            settings.allowFileAccess = true
            settings.allowContentAccess = true
            settings.cacheMode = WebSettings.LOAD_DEFAULT
            settings.mediaPlaybackRequiresUserGesture = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            settings.setSupportZoom(false)
            settings.builtInZoomControls = false
            settings.displayZoomControls = false
            // The page reaches every @JavascriptInterface method of AndroidBridge through the
            // global object ElleDorAndroid.
            addJavascriptInterface(AndroidBridge(), "ElleDorAndroid")
            webViewClient = object : WebViewClient() {
                // Only https links to APP_DOMAIN under /app/ stay in the WebView. Other http or
                // https links are handed to an external ACTION_VIEW activity, with a failure
                // ignored, and every other scheme or a missing URL is blocked by returning true.
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    val uri = request?.url ?: return true
                    if (uri.scheme == "https" && uri.host == APP_DOMAIN && uri.path?.startsWith("/app/") == true) return false
                    if (uri.scheme == "https" || uri.scheme == "http") {
                        runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                    }
                    return true
                }

                // Runs after every page load in this WebView, not only the first, so each load
                // sends a "page-loaded" app-active event.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    webUiReady = true
                    diagnosticLogger.event("WEBVIEW_READY")
                    notifyAppActive("page-loaded")
                }

                // Bundled assets are checked first, then icon requests to ICON_HOST, whose last
                // path segment is a package name. An icon that cannot be rendered gets an empty
                // 404 response, so such requests never go to the network.
                override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                    val uri = request?.url ?: return super.shouldInterceptRequest(view, request)
                    assetLoader.shouldInterceptRequest(uri)?.let { return it }
                    if (uri.scheme == "https" && uri.host == ICON_HOST) {
                        val bytes = uri.lastPathSegment?.let { loadAppIconPng(it) }
                        if (bytes != null) {
                            return WebResourceResponse("image/png", null, ByteArrayInputStream(bytes))
                        }
                        return WebResourceResponse(
                            "image/png",
                            null,
                            404,
                            "Not Found",
                            emptyMap<String, String>(),
                            ByteArrayInputStream(ByteArray(0))
                        )
                    }
                    return super.shouldInterceptRequest(view, request)
                }
            }
            webChromeClient = WebChromeClient()
            loadUrl(ASSET_ENTRY)
        }
        setContentView(webView)
        VpnNotificationController.ensureVisible(this)

        // POST_NOTIFICATIONS exists only from API 33, and it is requested on each creation while
        // it is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // With no WebView history left, the callback disables itself and dispatches back again, so
        // the default handling runs; it is enabled again for the next back press.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })

        // One receiver handles ping and HTTP results, told apart by action. A result without a
        // request id is dropped, and each missing number is passed on as null.
        pingResultReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val requestId = intent?.getStringExtra(FreedomVpnService.EXTRA_REQUEST_ID) ?: return
                if (intent.action == FreedomVpnService.ACTION_HTTP_RESULT) {
                    val bytes = if (intent.hasExtra(FreedomVpnService.EXTRA_BYTES)) {
                        intent.getLongExtra(FreedomVpnService.EXTRA_BYTES, -1L)
                    } else null
                    val duration = if (intent.hasExtra(FreedomVpnService.EXTRA_DURATION_MS)) {
                        intent.getLongExtra(FreedomVpnService.EXTRA_DURATION_MS, -1L)
                    } else null
                    sendDiagnosticHttpResult(requestId, bytes, duration)
                } else {
                    // A missing EXTRA_MS is passed as null, which sendPingResult logs as "timeout"
                    // and sends without an ms field.
                    val ms = if (intent.hasExtra(FreedomVpnService.EXTRA_MS)) intent.getLongExtra(FreedomVpnService.EXTRA_MS, -1L) else null
                    sendPingResult(requestId, ms)
                }
            }
        }
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching the receiver, so
        // only this app's service can deliver results.
        ContextCompat.registerReceiver(
            this,
            pingResultReceiver,
            IntentFilter().apply {
                addAction(FreedomVpnService.ACTION_PING_RESULT)
                addAction(FreedomVpnService.ACTION_HTTP_RESULT)
            },
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        xrayStatsReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A null intent ends here; a missing extra reads as -1 and is skipped by the check
                // below, so the last good counters stay in place.
                val rx = intent?.getLongExtra("rx_bytes", -1L) ?: return
                val tx = intent.getLongExtra("tx_bytes", -1L)
                if (rx >= 0L && tx >= 0L) {
                    latestXrayCounters = rx to tx
                }
            }
        }
        ContextCompat.registerReceiver(
            this,
            xrayStatsReceiver,
            IntentFilter("com.elledor.app.XRAY_STATS"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // registerDefaultNetworkCallback reports the current default network right after
        // registration, so the page gets a first vf:networkchange without waiting for a change.
        runCatching {
            connectivityManager?.registerDefaultNetworkCallback(networkCallback)
            networkCallbackRegistered = true
        }
    }

    /**
     * Its methods run on the WebView's bridge thread, not the main thread; methods that touch
     * activity state or suspend pass the work to appScope.
     */
    private inner class AndroidBridge {
        @JavascriptInterface
        fun getAppInfo(): String = JSONObject()
            .put("versionName", BuildConfig.VERSION_NAME)
            .put("versionCode", BuildConfig.VERSION_CODE)
            .put("packageName", BuildConfig.APPLICATION_ID)
            .toString()

        /**
         * The id is chosen in this order: DeviceIdentity's value, the stored id, the page's seed,
         * then a random UUID, and stored or seed values are used only when they are 8 to 64
         * characters after trimming. For example, with no DeviceIdentity value, nothing stored and
         * seed " 12345678 ", the result is "12345678" and no legacy id is written, because the
         * seed equals the result.
         */
        @JavascriptInterface
        fun getPersistentDeviceId(seed: String): String {
            val prefs = getSharedPreferences(DEVICE_IDENTITY_PREFS, Context.MODE_PRIVATE)
            val stored = prefs.getString(DEVICE_IDENTITY_KEY, null)
                ?.trim()
                ?.takeIf { it.length in 8..64 }
            val fallback = seed.trim().takeIf { it.length in 8..64 }
            val stable = stableAndroidDeviceId()

            val resolved = stable ?: stored ?: fallback ?: UUID.randomUUID().toString()
            // The legacy id keeps an existing valid value that differs from the result; otherwise
            // it takes the first of the stored id or seed that differs, so an id replaced by the
            // DeviceIdentity value is kept as legacy.
            val legacy = prefs.getString(LEGACY_DEVICE_IDENTITY_KEY, null)
                ?.trim()
                ?.takeIf { it.length in 8..64 && it != resolved }
                ?: listOf(stored, fallback)
                    .firstNotNullOfOrNull { value ->
                        value?.takeIf { it != resolved }
                    }

            // The inner apply is Kotlin's scope function and adds the legacy id only when there is
            // one; the final apply() is the Editor's asynchronous write.
            prefs.edit()
                .putString(DEVICE_IDENTITY_KEY, resolved)
                .apply {
                    if (legacy != null) putString(LEGACY_DEVICE_IDENTITY_KEY, legacy)
                }
                .apply()
            return resolved
        }

        /**
         * Returns an empty string when no legacy id is stored or the stored one is not 8 to 64
         * characters long.
         */
        @JavascriptInterface
        fun getLegacyDeviceId(): String = getSharedPreferences(
            DEVICE_IDENTITY_PREFS,
            Context.MODE_PRIVATE
        ).getString(LEGACY_DEVICE_IDENTITY_KEY, null)
            ?.trim()
            ?.takeIf { it.length in 8..64 }
            .orEmpty()

        @JavascriptInterface
        fun hapticTick() {
            playLightHapticTick()
        }

        @JavascriptInterface
        @Synchronized
        fun syncNewsNotificationSession(sessionToken: String, accountId: Long) {
            if (sessionToken.isBlank() || accountId <= 0L) return
            runCatching {
                val result = NewsNotificationStore.bind(
                    this@MainActivity,
                    sessionToken,
                    accountId
                )
                NewsNotificationScheduler.ensurePeriodic(this@MainActivity)
                if (result.firstBinding) {
                    NewsNotificationScheduler.scheduleImmediate(this@MainActivity)
                }
            }
        }

        @JavascriptInterface
        @Synchronized
        fun clearNewsNotificationSession() {
            NewsNotificationStore.clearSession(this@MainActivity)
            NewsNotificationScheduler.cancelAll(this@MainActivity)
        }

        /**
         * Does nothing when no news session is stored, so it cannot schedule work after
         * clearNewsNotificationSession.
         */
        @JavascriptInterface
        @Synchronized
        fun refreshNewsNotifications() {
            if (NewsNotificationStore.load(this@MainActivity) != null) {
                NewsNotificationScheduler.ensurePeriodic(this@MainActivity)
                NewsNotificationScheduler.scheduleImmediate(this@MainActivity)
            }
        }

        /**
         * The two events are logged after start so they open the new session file. On failure the
         * page gets an ERROR diagnostic event with the failure message, and false is returned.
         */
        @JavascriptInterface
        fun startDiagnosticLog(sessionToken: String): Boolean = runCatching {
            val state = DiagnosticSessionManager.start(sessionToken)
            diagnosticLogger.event("APP_ACTIVE", "manual_start")
            diagnosticLogger.event("SESSION_READY", "filename=${state.filename}")
        }.fold(
            onSuccess = { true },
            onFailure = { failure ->
                sendDiagnosticLogEvent(
                    "ERROR",
                    message = failure.message ?: "LOG_START_FAILED"
                )
                false
            }
        )

        @JavascriptInterface
        fun stopDiagnosticLog(reason: String) {
            diagnosticLogger.stop(reason.ifBlank { "MANUAL" })
        }

        @JavascriptInterface
        fun isDiagnosticLogActive(): Boolean = diagnosticLogger.isActive()

        @JavascriptInterface
        fun recordDiagnosticEvent(stage: String, detail: String) {
            // Only these four stages can be written from the page, and the detail is cut to 300
            // characters.
            val allowed = setOf(
                "PAGE_CHANGE",
                "SERVER_SELECTED",
                "PING_UI",
                "SPEEDTEST_UI"
            )
            if (stage in allowed) {
                diagnosticLogger.event(stage, detail.take(300))
            }
        }

        @JavascriptInterface
        fun getCachedVpnSnapshot(sessionToken: String): String =
            VpnFastConnect.snapshot(applicationContext, sessionToken)

        @JavascriptInterface
        fun syncVpnKeys(sessionToken: String) {
            // The epoch is bound to the token before syncing. Any exception is recorded through
            // VpnFastConnect and reported to the page as an ERROR action with its message.
            appScope.launch {
                try {
                    VpnFastConnect.epoch.bind(sessionToken)
                    val result = vpnKeySync.sync(sessionToken)
                    sendVpnSyncEvent(result.toJson())
                } catch (error: Exception) {
                    VpnFastConnect.recordFailure(
                        this@MainActivity,
                        sessionToken,
                        error
                    )
                    sendVpnSyncEvent(
                        JSONObject()
                            .put("action", "ERROR")
                            .put("reason", error.message ?: "VPN_KEY_SYNC_FAILED")
                    )
                }
            }
        }

        @JavascriptInterface
        fun connectVpn(sessionToken: String, serverCode: String, adguardDns: Boolean, excludedAppsJson: String) {
            beginVpnConnect(
                sessionToken,
                serverCode,
                adguardDns,
                TunnelEngine.AWG,
                excludedAppsJson
            )
        }

        @JavascriptInterface
        fun connectXrayVpn(sessionToken: String, serverCode: String, adguardDns: Boolean, excludedAppsJson: String) {
            beginVpnConnect(
                sessionToken,
                serverCode,
                adguardDns,
                TunnelEngine.XRAY,
                excludedAppsJson
            )
        }

        @JavascriptInterface
        fun connectVpnProtocol(
            sessionToken: String,
            serverCode: String,
            protocol: String,
            adguardDns: Boolean,
            excludedAppsJson: String
        ) {
            // Protocol names are trimmed and upper-cased with the root locale, so " xray " selects
            // XRAY. An unknown name reports ERROR with VPN_PROTOCOL_UNKNOWN and does not connect.
            val engine = when (protocol.trim().uppercase(Locale.ROOT)) {
                "A", "AWG", "AMNEZIA", "AMNEZIAWG" -> TunnelEngine.AWG
                "X", "XRAY" -> TunnelEngine.XRAY
                else -> {
                    sendVpnState("ERROR", serverCode, "VPN_PROTOCOL_UNKNOWN")
                    return
                }
            }
            beginVpnConnect(sessionToken, serverCode, adguardDns, engine, excludedAppsJson)
        }

        @JavascriptInterface
        fun resetVpnConnectionSettings(sessionToken: String, serverCode: String): Boolean =
            VpnNotificationStore.reset(this@MainActivity, sessionToken, serverCode)

        @JavascriptInterface
        fun endVpnSession() {
            // invalidate runs on the bridge thread before the coroutine is queued, so it takes
            // effect without waiting for the main thread.
            VpnConnectionLifecycle.invalidate()
            VpnNotificationStore.forgetPendingReset(this@MainActivity)
            appScope.launch { this@MainActivity.endVpnSession() }
        }

        @JavascriptInterface
        fun disconnectVpn() {
            VpnConnectionLifecycle.invalidate()
            appScope.launch { this@MainActivity.disconnectVpn() }
        }

        @JavascriptInterface
        fun isVpnConnected(): Boolean =
            runCatching { awgTunnel.isUp() }.getOrDefault(false) || xrayTunnel.isUp()

        @JavascriptInterface
        fun measurePing(requestId: String, host: String, port: Int) {
            // The service sends the result back as an ACTION_PING_RESULT broadcast. If the service
            // cannot be started, a null result is sent at once, so the page still gets an answer.
            val sent = runCatching {
                startService(
                    Intent(this@MainActivity, FreedomVpnService::class.java)
                        .setAction(FreedomVpnService.ACTION_PING)
                        .putExtra(FreedomVpnService.EXTRA_REQUEST_ID, requestId)
                        .putExtra(FreedomVpnService.EXTRA_HOST, host)
                        .putExtra(FreedomVpnService.EXTRA_PORT, port)
                )
                true
            }.getOrDefault(false)
            if (!sent) {
                sendPingResult(requestId, null)
            }
        }

        @JavascriptInterface
        fun diagnosticHttp(
            requestId: String,
            url: String,
            method: String,
            uploadBytes: Int,
            maxDurationMs: Int
        ) {
            // Same pattern as measurePing: the answer arrives as ACTION_HTTP_RESULT, and a failed
            // start sends a result with neither bytes nor duration.
            val sent = runCatching {
                startService(
                    Intent(this@MainActivity, FreedomVpnService::class.java)
                        .setAction(FreedomVpnService.ACTION_HTTP)
                        .putExtra(FreedomVpnService.EXTRA_REQUEST_ID, requestId)
                        .putExtra(FreedomVpnService.EXTRA_URL, url)
                        .putExtra(FreedomVpnService.EXTRA_METHOD, method)
                        .putExtra(FreedomVpnService.EXTRA_UPLOAD_BYTES, uploadBytes)
                        .putExtra(FreedomVpnService.EXTRA_MAX_DURATION_MS, maxDurationMs)
                )
                true
            }.getOrDefault(false)
            if (!sent) sendDiagnosticHttpResult(requestId, null, null)
        }

        @JavascriptInterface
        fun cancelDiagnosticHttp(requestId: String) {
            // A failure to deliver the cancel is ignored and nothing is sent to the page.
            runCatching {
                startService(
                    Intent(this@MainActivity, FreedomVpnService::class.java)
                        .setAction(FreedomVpnService.ACTION_HTTP_CANCEL)
                        .putExtra(FreedomVpnService.EXTRA_REQUEST_ID, requestId)
                )
            }
        }

        @JavascriptInterface
        fun requestInstalledApps() {
            appScope.launch { this@MainActivity.requestInstalledApps() }
        }

        @JavascriptInterface
        fun getAutoConnectSettings(): String = JSONObject()
            .put("autoStart", AutoConnectStore.isAutoStartEnabled(this@MainActivity))
            .put("mode", AutoConnectStore.getMode(this@MainActivity))
            .put("favoriteServer", AutoConnectStore.getFavoriteServer(this@MainActivity))
            .toString()

        @JavascriptInterface
        fun setAutoStart(enabled: Boolean) =
            AutoConnectStore.setAutoStart(this@MainActivity, enabled)

        @JavascriptInterface
        fun setAutoConnectMode(mode: String) =
            AutoConnectStore.setMode(this@MainActivity, mode)

        @JavascriptInterface
        fun setAutoConnectFavoriteServer(serverCode: String) =
            AutoConnectStore.setFavoriteServer(this@MainActivity, serverCode)

        @JavascriptInterface
        fun prepareAutoStart() {
            // Opens the system battery-optimisation list, then asks for notification permission on
            // API 33+ if it is missing; a failure in either step is ignored.
            runCatching {
                startActivity(
                    Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                runCatching {
                    notificationPermissionLauncher.launch(
                        Manifest.permission.POST_NOTIFICATIONS
                    )
                }
            }
        }

        @JavascriptInterface
        fun startUpdate(remoteJson: String) {
            // versionName, versionCode, apkUrl and sha256 are required and sizeBytes defaults to
            // 0. Mirrors are trimmed, blanks dropped and duplicates removed in order, so ["a", " a
            // ", "", "b"] becomes ["a", "b"]. Any parse error makes parsed null.
            val parsed = runCatching {
                val json = JSONObject(remoteJson)
                val mirrors = json.optJSONArray("mirrors")
                    ?.let { array ->
                        (0 until array.length()).mapNotNull { index ->
                            array.optString(index, "").trim()
                                .takeIf(String::isNotBlank)
                        }.distinct()
                    }
                    .orEmpty()
                RemoteVersion(
                    json.getString("versionName"),
                    json.getInt("versionCode"),
                    json.getString("apkUrl"),
                    json.getString("sha256"),
                    json.optLong("sizeBytes", 0L),
                    mirrors
                )
            }.getOrNull()
            if (parsed == null) {
                sendNativeUpdateEvent(
                    JSONObject()
                        .put("type", "error")
                        .put("message", "Некорректные данные обновления.")
                )
                return
            }
            // Bad input is reported even while a download runs, but a valid request during a
            // download is ignored without an event.
            if (updateDownloadJob?.isActive == true) return
            // A previous download of the same file (same SHA-256) that still exists is reported as
            // downloaded again instead of starting a new download.
            downloadedUpdate?.let { active ->
                if (active.file.exists() && active.remote.sha256.equals(parsed.sha256, ignoreCase = true)) {
                    sendNativeUpdateEvent(
                        JSONObject()
                            .put("type", "downloaded")
                            .put("path", active.file.name)
                    )
                    return
                }
            }
            // Keeping the job lets later calls and onResume tell whether a download is still
            // running; as a child of appScope it is cancelled when the activity is destroyed.
            updateDownloadJob = appScope.launch {
                downloadUpdateInner(parsed)
            }
        }

        @JavascriptInterface
        fun installDownloadedUpdate() {
            appScope.launch { this@MainActivity.installDownloadedUpdate() }
        }
    }

    /**
     * Stops without an event if the settings generation is already stale, or has gone stale by the
     * time the sync returns. The session token is both the sync token and the retryToken, which
     * lets startPreparedTunnel re-provision once. pending.generation is the epoch generation when
     * prepareLocal runs after the sync, while connectGeneration was read before it.
     */
    private suspend fun beginVpnConnectInner(
        settingsGeneration: Long,
        serverCode: String,
        adguardDns: Boolean,
        engine: TunnelEngine,
        retryToken: String,
        excludedAppsJson: String
    ) {
        // Checked before any state changes, so a request queued behind an invalidate leaves
        // connectInFlight and the page untouched.
        if (!VpnConnectionLifecycle.current(settingsGeneration)) return
        connectInFlight = true
        connectSettingsGeneration = settingsGeneration
        connectGeneration = VpnFastConnect.epoch.generation
        sendVpnState("CHECKING", serverCode)
        try {
            // A routing policy that is not a JSON object throws VPN_ROUTING_POLICY_INVALID here
            // and ends as an ERROR state.
            val routingPolicy = parseRoutingPolicy(excludedAppsJson)
            val result = vpnKeySync.sync(retryToken, serverCode) { event ->
                sendProvisioningEvent(event)
            }
            if (!VpnConnectionLifecycle.current(settingsGeneration)) return
            if (result.action != "SYNC") {
                throw IllegalStateException(result.reason ?: "VPN_NOT_ALLOWED")
            }
            val server = result.servers.firstOrNull { it.code == serverCode }
                ?: throw IllegalStateException("VPN_SERVER_NOT_AVAILABLE")
            requestPreparedTunnel(
                prepareLocal(server, adguardDns, engine, routingPolicy).copy(
                    settingsGeneration = settingsGeneration,
                    retryToken = retryToken
                )
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled appScope is not reported to the page as a
            // failed connect.
            throw e
        } catch (e: Exception) {
            // Errors from a superseded request are dropped so they do not overwrite the state of
            // the newer one.
            if (VpnConnectionLifecycle.current(settingsGeneration)) {
                connectInFlight = false
                sendVpnState("ERROR", serverCode, e.message ?: "VPN_CONNECT_FAILED")
            }
        }
    }

    private fun beginVpnConnect(
        sessionToken: String,
        serverCode: String,
        adguardDns: Boolean,
        engine: TunnelEngine,
        excludedAppsJson: String
    ) {
        // The generation is read on the caller's thread before launching, so an invalidate that
        // comes between this call and the coroutine start makes the request stale.
        val generation = VpnConnectionLifecycle.generation
        appScope.launch {
            runVpnConnect(
                generation,
                serverCode,
                engine,
                sessionToken,
                adguardDns,
                excludedAppsJson
            )
        }
    }

    /**
     * A request is current only while neither the lifecycle generation nor the fast-connect epoch
     * has moved on since it was created.
     */
    private fun isCurrent(pending: PendingVpnConnect): Boolean =
        VpnConnectionLifecycle.current(pending.settingsGeneration) &&
            VpnFastConnect.epoch.current(pending.generation)

    /**
     * The target is saved first so the notification can describe the connection; NONE is saved as
     * "AWG". A failed save or a request that goes stale during the save ends here without an
     * event.
     */
    internal fun requestPreparedTunnel(pending: PendingVpnConnect) {
        if (!isCurrent(pending)) return
        val target = VpnNotificationStore.Target(
            pending.server,
            if (pending.engine == TunnelEngine.XRAY) "XRAY" else "AWG",
            pending.adguardDns,
            pending.routingPolicy.selectedOnly,
            pending.routingPolicy.allowedApps
        )
        if (!VpnNotificationStore.save(
                this,
                target,
                pending.settingsGeneration
            ) || !isCurrent(pending)) return
        // VpnService.prepare returns an Intent when the user must still consent to this app's VPN
        // and null when consent is already given.
        val prepareIntent = VpnService.prepare(this)
        if (prepareIntent != null) {
            // If the activity is destroyed or another consent dialog is open, the request fails at
            // once rather than waiting.
            if (isDestroyed || permissionRequestInFlight) {
                connectInFlight = false
                sendVpnState(
                    "ERROR",
                    pending.server.code,
                    "VPN_PERMISSION_REQUIRED"
                )
                return
            }
            pendingVpnConnect = pending
            permissionRequestInFlight = true
            sendVpnState("PERMISSION_REQUIRED", pending.server.code)
            vpnPermissionLauncher.launch(prepareIntent)
        } else {
            startPreparedTunnel(pending)
        }
    }

    /**
     * The when has no else branch, so a new ProvisioningEvent subtype must be given a phase here
     * before this compiles. The JSON object text is put into the script as a JavaScript object
     * literal.
     */
    internal fun sendProvisioningEvent(event: VpnKeySyncManager.ProvisioningEvent) {
        val detail = JSONObject()
            .put("protocol", event.protocol)
            .put("serverCode", event.serverCode)
            .put("serverName", event.serverName)
            .put("phase", when (event) {
                is VpnKeySyncManager.ProvisioningEvent.Start -> "start"
                is VpnKeySyncManager.ProvisioningEvent.Success -> "success"
                is VpnKeySyncManager.ProvisioningEvent.Failed -> "error"
            })
        if (event is VpnKeySyncManager.ProvisioningEvent.Failed) {
            detail.put("reason", event.reason)
        }
        if (!::webView.isInitialized) return
        webView.post {
            webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('vf:provisioning',{detail:$detail}));",
                null
            )
        }
    }

    /**
     * Used when a tunnel came up for a request that was superseded meanwhile. It updates only the
     * notification, not the page, haptics or speed loop. AWG is stopped only if up, while Xray's
     * disconnect(true) is called whenever the engine is XRAY.
     */
    private suspend fun stopStaleTunnel(pending: PendingVpnConnect) {
        val result = runCatching {
            if (pending.engine == TunnelEngine.AWG && awgTunnel.isUp()) awgTunnel.disconnect()
            if (pending.engine == TunnelEngine.XRAY) xrayTunnel.disconnect(true)
        }
        val target = VpnNotificationStore.load(this)
        VpnNotificationController.state(
            this,
            if (result.isSuccess) "DISCONNECTED" else "ERROR",
            target,
            target?.server?.code,
            result.exceptionOrNull()?.message
        )
        result.exceptionOrNull()?.let { error ->
            diagnosticLogger.event("VPN_STALE_STOP_FAILED", error.message)
        }
    }

    /**
     * Throws an IllegalStateException named after the first failed check, and that name becomes
     * the ERROR message. For AWG, the peer must be registered with an address and both keys, and
     * the server's endpoint, key and registry revision must match the record.
     */
    internal fun prepareLocal(
        server: VpnControlClient.Server,
        adguardDns: Boolean,
        engine: TunnelEngine,
        routingPolicy: AppRoutingPolicy
    ): PendingVpnConnect {
        return when (engine) {
            TunnelEngine.AWG -> {
                val record = vpnKeySync.record(server.code)
                    ?: throw IllegalStateException("VPN_KEY_MISSING")
                if (!record.registered ||
                    record.clientIp.isNullOrBlank() ||
                    record.privateKey.isBlank() ||
                    record.publicKey.isBlank()
                ) {
                    throw IllegalStateException("VPN_PEER_NOT_READY")
                }
                if (server.endpoint.isBlank() ||
                    server.publicKey.isBlank() ||
                    record.registryRevision != server.registryRevision
                ) {
                    throw IllegalStateException("VPN_CONFIG_STALE")
                }
                // The parsed keys are discarded; the calls are there so that a malformed Base64
                // key throws before any tunnel work.
                Key.fromBase64(record.privateKey)
                Key.fromBase64(server.publicKey)
                PendingVpnConnect(
                    server = server,
                    key = record,
                    adguardDns = adguardDns,
                    engine = engine,
                    routingPolicy = routingPolicy
                )
            }
            TunnelEngine.XRAY -> {
                val record = vpnKeySync.xrayRecord(server.code)
                    ?: throw IllegalStateException("XRAY_KEY_MISSING")
                if (!record.ready) throw IllegalStateException("XRAY_NOT_READY")
                // Xray needs a host, a port from 1 to 65535, a public key and a server name.
                if (!record.ready ||
                    record.address.isBlank() ||
                    record.port !in 1..65_535 ||
                    record.publicKey.isBlank() ||
                    record.serverName.isBlank()
                ) {
                    throw IllegalStateException("XRAY_NOT_READY")
                }
                // UUID.fromString throws IllegalArgumentException on a malformed id; the result
                // itself is not used.
                UUID.fromString(record.uuid)
                PendingVpnConnect(
                    server = server,
                    xray = record,
                    adguardDns = adguardDns,
                    engine = engine,
                    routingPolicy = routingPolicy
                )
            }
            TunnelEngine.NONE -> throw IllegalStateException("VPN_PROTOCOL_NOT_SELECTED")
        }
    }

    /**
     * For example, {"mode":"selected","allowedApps":["com.a","","com.a"]} gives the set {"com.a"};
     * if com.a is not installed the set becomes empty and selectedOnly turns false. A missing
     * allowedApps array is treated as empty.
     */
    internal fun parseRoutingPolicy(raw: String): AppRoutingPolicy {
        val json = runCatching { JSONObject(raw) }
            .getOrElse { throw IllegalStateException("VPN_ROUTING_POLICY_INVALID") }
        val selected = json.optString("mode") == "selected"
        val apps = json.optJSONArray("allowedApps")
        val list = apps ?: JSONArray()
        val packages = buildList {
            for (index in 0 until list.length()) {
                list.optString(index).takeIf { it.isNotBlank() }?.let(::add)
            }
        }.toSet()
        val sanitized = sanitizeExcludedApps(packages)
        return AppRoutingPolicy(selectedOnly = selected && sanitized.isNotEmpty(), allowedApps = sanitized)
    }

    // Убираем собственный пакет и пакеты, которых уже нет на устройстве.
    private fun sanitizeExcludedApps(raw: Set<String>): Set<String> {
        // filterTo into a LinkedHashSet keeps the page's order, and a package the PackageManager
        // cannot resolve is dropped.
        if (raw.isEmpty()) return raw
        return raw.filterTo(linkedSetOf()) { pkg ->
            pkg != packageName && runCatching {
                packageManager.getApplicationInfo(pkg, 0)
            }.isSuccess
        }
    }

    private fun startPreparedTunnel(pending: PendingVpnConnect) {
        // Runs in VpnFastConnect.scope, not appScope, so cancelling the activity scope does not
        // cancel a start in progress.
        VpnFastConnect.scope.launch {
            // The block's Boolean means "retry after releasing the lock". It is true only when the
            // start failed, the request is still current and it has a retryToken.
            val retryAfterFailure = vpnLifecycleMutex.withLock {
                if (!isCurrent(pending)) return@withLock false
                val outcome = runCatching {
                    // An existing tunnel of either engine is torn down first, and the page sees it
                    // as DISCONNECTING and then DISCONNECTED under its own server code.
                    val currentServerCode = when {
                        runCatching { awgTunnel.isUp() }.getOrDefault(false) -> awgTunnel.serverCode()
                        xrayTunnel.isUp() -> xrayTunnel.serverCode()
                        else -> null
                    }
                    if (currentServerCode != null) {
                        sendVpnState("DISCONNECTING", currentServerCode)
                    }

                    if (runCatching { awgTunnel.isUp() }.getOrDefault(false)) awgTunnel.disconnect()
                    if (xrayTunnel.isUp()) xrayTunnel.disconnect()
                    if (currentServerCode != null) {
                        sendVpnState("DISCONNECTED", currentServerCode)
                    }
                    // Rechecked after teardown, because the teardown can take long enough for a
                    // newer request to arrive.
                    if (!isCurrent(pending)) return@withLock false
                    diagnosticLogger.event(
                        "VPN_NATIVE_START",
                        "elapsedMs=${SystemClock.elapsedRealtime() - pending.startedAt}"
                    )
                    sendVpnState("CONNECTING", pending.server.code)
                    when (pending.engine) {
                        TunnelEngine.AWG -> awgTunnel.connect(
                            pending.server,
                            pending.key ?: throw IllegalStateException("VPN_KEY_MISSING"),
                            pending.adguardDns,
                            pending.routingPolicy.selectedOnly,
                            pending.routingPolicy.allowedApps,
                            {
                                if (isCurrent(pending)) sendVpnState("VERIFYING", pending.server.code)
                            }
                        )
                        // Of the phases Xray reports, only VERIFYING reaches the page, and only
                        // while the request is current.
                        TunnelEngine.XRAY -> xrayTunnel.connect(
                            pending.xray ?: throw IllegalStateException("XRAY_KEY_MISSING"),
                            pending.adguardDns,
                            pending.routingPolicy.selectedOnly,
                            pending.routingPolicy.allowedApps,
                            { phase: String ->
                                if (phase == "VERIFYING" && isCurrent(pending)) {
                                    sendVpnState("VERIFYING", pending.server.code)
                                }
                            }
                        )
                        TunnelEngine.NONE -> throw IllegalStateException("VPN_PROTOCOL_NOT_SELECTED")
                    }
                }
                // A tunnel that came up after the request went stale is stopped again, and no
                // CONNECTED is sent.
                outcome.onSuccess {
                    if (!isCurrent(pending)) {
                        stopStaleTunnel(pending)
                        return@withLock false
                    }
                    diagnosticLogger.event(
                        "VPN_NATIVE_ESTABLISHED",
                        "elapsedMs=${SystemClock.elapsedRealtime() - pending.startedAt}"
                    )
                    connectInFlight = false
                    sendVpnState("CONNECTED", pending.server.code)
                }
                // Cancellation leaves the lock and the coroutine. A failure of a stale request
                // returns false with no event. With a retryToken, connectInFlight stays true and
                // no ERROR is shown, because the retry below takes over.
                outcome.onFailure { error ->
                    if (error is CancellationException) throw error
                    if (isCurrent(pending)) {
                        diagnosticLogger.event(
                            "VPN_NATIVE_FAILED",
                            "type=${error.javaClass.simpleName} elapsedMs=${SystemClock.elapsedRealtime() - pending.startedAt}"
                        )
                        val canRetry = pending.retryToken != null
                        connectInFlight = canRetry
                        if (!canRetry) {
                            sendVpnState(
                                "ERROR",
                                pending.server.code,
                                error.message ?: "VPN_CONNECT_FAILED"
                            )
                        }
                        return@withLock canRetry
                    }
                }
                false
            }

            // The re-sync runs after the mutex is released, so the lock is not held during the key
            // sync. requestPreparedTunnel then starts a new startPreparedTunnel coroutine that
            // takes the lock again.
            if (retryAfterFailure) {
                diagnosticLogger.event(
                    "VPN_PROVISION_FALLBACK",
                    "reason=cached_tunnel_failed attempt=1"
                )
                try {
                    val result = vpnKeySync.sync(
                        checkNotNull(pending.retryToken),
                        pending.server.code
                    ) { event ->
                        sendProvisioningEvent(event)
                    }
                    if (!VpnConnectionLifecycle.current(pending.settingsGeneration)) {
                        return@launch
                    }
                    // When only the epoch has moved on, the refreshed keys are not used; a
                    // non-SYNC answer is still reported as ERROR with its reason.
                    if (!VpnFastConnect.epoch.current(pending.generation)) {
                        if (result.action != "SYNC") {
                            connectInFlight = false
                            sendVpnState(
                                "ERROR",
                                pending.server.code,
                                result.reason ?: "VPN_NOT_ALLOWED"
                            )
                        }
                        return@launch
                    }
                    if (result.action != "SYNC") {
                        throw IllegalStateException(result.reason ?: "VPN_NOT_ALLOWED")
                    }
                    val refreshed = result.servers.firstOrNull {
                        it.code == pending.server.code
                    } ?: throw IllegalStateException("VPN_SERVER_NOT_AVAILABLE")
                    // The copy keeps the first attempt's generations and start time, so elapsedMs
                    // in diagnostics counts from the first try. retryToken stays null from
                    // prepareLocal, so this second attempt cannot retry again.
                    val prepared = prepareLocal(
                        refreshed,
                        pending.adguardDns,
                        pending.engine,
                        pending.routingPolicy
                    ).copy(
                        generation = pending.generation,
                        settingsGeneration = pending.settingsGeneration,
                        startedAt = pending.startedAt
                    )
                    requestPreparedTunnel(prepared)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    if (!VpnConnectionLifecycle.current(pending.settingsGeneration)) {
                        return@launch
                    }
                    // An error is shown when the epoch is still current, or when the epoch session
                    // is this retry token and VpnSyncDecision classes the error as a denial. In
                    // all other cases it is dropped.
                    if (VpnFastConnect.epoch.current(pending.generation) ||
                        (
                            VpnFastConnect.epoch.session == pending.retryToken &&
                                VpnSyncDecision.denied(error)
                            )
                    ) {
                        connectInFlight = false
                        sendVpnState(
                            "ERROR",
                            pending.server.code,
                            "VPN_REPROVISION_UNAVAILABLE"
                        )
                    }
                }
            }
        }
    }

    internal fun queryInstalledApps(): List<Pair<String, String>> =
        VpnInstalledApps.query(this).map { app -> app.packageName to app.label }

    /**
     * The error key is added only when the query failed; the apps array is then empty.
     */
    internal fun sendInstalledAppsEvent(apps: JSONArray, error: String? = null) {
        if (!::webView.isInitialized) return
        val detail = JSONObject().put("apps", apps)
        if (error != null) {
            detail.put("error", error)
        }
        webView.post {
            webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('vf:installedapps',{detail:$detail}));",
                null
            )
        }
    }

    private suspend fun requestInstalledAppsInner() {
        // The package query runs on Dispatchers.IO; a failure becomes an empty list plus its
        // message, or INSTALLED_APPS_FAILED when there is no message.
        val apps = withContext(Dispatchers.IO) { runCatching { queryInstalledApps() } }
        val array = JSONArray()
        apps.getOrNull()?.forEach { (pkg, label) ->
            array.put(JSONObject().put("packageName", pkg).put("label", label))
        }
        sendInstalledAppsEvent(array, apps.exceptionOrNull()?.let { it.message ?: "INSTALLED_APPS_FAILED" })
    }

    /**
     * Each engine is stopped in its own runCatching so a failure in one does not skip the other.
     * DISCONNECTED without a server code is always sent afterwards, and clearing pendingVpnConnect
     * makes a late consent result do nothing.
     */
    private suspend fun endVpnSessionInner() {
        vpnLifecycleMutex.withLock {
            runCatching { if (awgTunnel.isUp()) awgTunnel.disconnect() }
            runCatching { if (xrayTunnel.isUp()) xrayTunnel.disconnect() }
        }
        connectInFlight = false
        pendingVpnConnect = null
        sendVpnState("DISCONNECTED")
    }

    /**
     * The server code is read before the lock so the page sees DISCONNECTING at once. If the AWG
     * disconnect throws, the Xray check is skipped and ERROR is reported; DISCONNECTED and ERROR
     * carry a null server code when no tunnel was up.
     */
    private suspend fun disconnectVpnInner() {
        connectInFlight = false
        val serverCode = when {
            runCatching { awgTunnel.isUp() }.getOrDefault(false) -> awgTunnel.serverCode()
            xrayTunnel.isUp() -> xrayTunnel.serverCode()
            else -> null
        }
        if (serverCode != null) {
            sendVpnState("DISCONNECTING", serverCode)
        }
        val result = vpnLifecycleMutex.withLock {
            runCatching {
                if (runCatching { awgTunnel.isUp() }.getOrDefault(false)) awgTunnel.disconnect()
                if (xrayTunnel.isUp()) xrayTunnel.disconnect()
            }
        }
        result.onSuccess { sendVpnState("DISCONNECTED", serverCode) }
            .onFailure { sendVpnState("ERROR", serverCode, it.message ?: "VPN_DISCONNECT_FAILED") }
    }

    /**
     * Progress is forwarded as it arrives, and only the file name, not its path, is sent to the
     * page.
     */
    private suspend fun downloadUpdateInner(remote: RemoteVersion) {
        try {
            val file = UpdateManager.downloadApk(this, remote) { sendUpdateProgress(it) }
            // downloadedUpdate is set only after UpdateManager.downloadApk returns, so a failed
            // download never leaves a half-file for install.
            downloadedUpdate = DownloadedApk(file, remote)
            sendNativeUpdateEvent(
                JSONObject()
                    .put("type", "downloaded")
                    .put("path", file.name)
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            sendNativeUpdateEvent(
                JSONObject()
                    .put("type", "error")
                    .put("message", e.message ?: "UPDATE_DOWNLOAD_FAILED")
            )
        }
    }

    /**
     * Reports UPDATE_NOT_DOWNLOADED when nothing was downloaded or the file is gone. When
     * requestInstall returns false or throws, nothing is sent.
     */
    private fun installDownloadedUpdateInner() {
        val downloaded = downloadedUpdate
        if (downloaded == null || !downloaded.file.exists()) {
            sendNativeUpdateEvent(
                JSONObject()
                    .put("type", "error")
                    .put("message", "UPDATE_NOT_DOWNLOADED")
            )
            return
        }
        if (runCatching { UpdateManager.requestInstall(this, downloaded.file) }.getOrDefault(false)) {
            installerOfferedFor = downloaded.file.absolutePath
            sendNativeUpdateEvent(JSONObject().put("type", "installer_opened"))
        }
    }

    /**
     * A cache miss draws the app's icon drawable into a 96×96 ARGB bitmap and encodes it as PNG,
     * where the quality value is ignored because PNG is lossless. Failures, such as an unknown
     * package, return null and are not cached, so they are tried again on the next request.
     */
    private fun loadAppIconPng(pkg: String): ByteArray? {
        appIconCache.get(pkg)?.let { return it }
        val bytes = runCatching {
            val icon = packageManager.getApplicationIcon(pkg)
            val bitmap = Bitmap.createBitmap(ICON_SIZE_PX, ICON_SIZE_PX, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            icon.setBounds(0, 0, ICON_SIZE_PX, ICON_SIZE_PX)
            icon.draw(canvas)
            ByteArrayOutputStream().use { stream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                stream.toByteArray()
            }
        }.getOrNull() ?: return null
        appIconCache.put(pkg, bytes)
        return bytes
    }

    /**
     * The optional chaining makes the call do nothing when the page has not defined
     * ElleDorNativeUpdate.
     */
    internal fun sendNativeUpdateEvent(event: JSONObject) {
        if (!::webView.isInitialized) return
        webView.post {
            webView.evaluateJavascript("window.ElleDorNativeUpdate?.onNativeEvent($event);", null)
        }
    }

    internal fun sendVpnSyncEvent(event: JSONObject) {
        if (!::webView.isInitialized) return
        webView.post {
            webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('vf:vpnkeysync',{detail:$event}));",
                null
            )
        }
    }

    private fun sendDiagnosticLogEvent(state: String, filename: String? = null, message: String? = null) {
        val detail = JSONObject().put("state", state)
        if (filename != null) {
            detail.put("filename", filename)
        }
        if (message != null) {
            detail.put("message", message)
        }
        if (!::webView.isInitialized) return
        webView.post {
            webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('vf:diagnosticlog',{detail:$detail}));",
                null
            )
        }
    }

    /**
     * From API 31 the default vibrator comes from VibratorManager; earlier versions use the
     * Vibrator service directly.
     */
    private fun defaultVibrator(): Vibrator? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return getSystemService(VibratorManager::class.java)?.defaultVibrator
        }
        return getSystemService(Vibrator::class.java)
    }

    /**
     * Predefined click from API 29, otherwise a 35 ms one-shot at default amplitude.
     */
    private fun playLightHapticTick() {
        val vibrator = defaultVibrator()
        if (vibrator == null || !vibrator.hasVibrator()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
            return
        }
        vibrator.vibrate(VibrationEffect.createOneShot(UI_HAPTIC_FALLBACK_MS, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    /**
     * Predefined tick from API 29, otherwise a 24 ms one-shot.
     */
    private fun playConnectionHapticTick() {
        val vibrator = defaultVibrator()
        if (vibrator == null || !vibrator.hasVibrator()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK))
            return
        }
        vibrator.vibrate(VibrationEffect.createOneShot(CONNECTION_HAPTIC_FALLBACK_MS, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    /**
     * CHECKING, PERMISSION_REQUIRED, CONNECTING and VERIFYING share one running tick job, so
     * CHECKING followed by CONNECTING does not restart it. Ticks are skipped, not stopped, in the
     * background. ERROR stops the job and buzzes the error pattern in the foreground, and any
     * other state only stops the job.
     */
    private fun updateVpnHaptics(state: String) {
        when (state) {
            "CHECKING", "PERMISSION_REQUIRED", "CONNECTING", "VERIFYING" -> {
                if (vpnHapticJob?.isActive == true) return
                // Periodic ticks while the connection is being established.
                vpnHapticJob = appScope.launch {
                    // The first tick comes 180 ms after the state change, then every 420 ms.
                    delay(180L)
                    while (isActive) {
                        if (activityForeground) {
                            playConnectionHapticTick()
                        }
                        delay(CONNECTING_HAPTIC_INTERVAL_MS)
                    }
                }
            }
            "ERROR" -> {
                vpnHapticJob?.cancel()
                vpnHapticJob = null
                if (activityForeground) {
                    playVpnErrorHaptic()
                }
            }
            else -> {
                vpnHapticJob?.cancel()
                vpnHapticJob = null
            }
        }
    }

    /**
     * With amplitude control the pattern is 110 ms at full strength, 80 ms off, and 110 ms at full
     * strength. The timings-only form starts with an off period, hence the leading 0. A repeat
     * index of -1 plays the pattern once.
     */
    private fun playVpnErrorHaptic() {
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            getSystemService(Vibrator::class.java)
        }
        if (vibrator == null || !vibrator.hasVibrator()) return
        vibrator.vibrate(
            if (vibrator.hasAmplitudeControl()) {
                VibrationEffect.createWaveform(
                    longArrayOf(ERROR_HAPTIC_PULSE_MS, ERROR_HAPTIC_GAP_MS, ERROR_HAPTIC_PULSE_MS),
                    intArrayOf(255, 0, 255),
                    -1
                )
            } else {
                VibrationEffect.createWaveform(
                    longArrayOf(0L, ERROR_HAPTIC_PULSE_MS, ERROR_HAPTIC_GAP_MS, ERROR_HAPTIC_PULSE_MS),
                    -1
                )
            }
        )
    }

    /**
     * The order is: log, haptics, page event, notification with the saved target, AWG monitor
     * service, speed loop. States other than CONNECTED, DISCONNECTED and ERROR leave the monitor
     * service and speed loop as they are.
     */
    internal fun sendVpnState(state: String, serverCode: String? = null, message: String? = null) {
        diagnosticLogger.event(
            "VPN_STATE",
            "state=$state server=${serverCode ?: "none"} message=${message ?: "none"}"
        )
        updateVpnHaptics(state)
        val detail = JSONObject().put("state", state)
        if (serverCode != null) {
            detail.put("serverCode", serverCode)
        }
        if (message != null) {
            detail.put("message", message)
        }
        if (!isDestroyed && ::webView.isInitialized) {
            webView.post {
                // Checked again inside the posted runnable because the activity can be destroyed
                // between posting and running.
                if (!isDestroyed) {
                    webView.evaluateJavascript(
                        "window.dispatchEvent(new CustomEvent('vf:vpnstate',{detail:$detail}));",
                        null
                    )
                }
            }
        }
        VpnNotificationController.state(this, state, VpnNotificationStore.load(this), serverCode, message)
        // The monitor runs as a foreground service only when CONNECTED comes with AWG up;
        // DISCONNECTED or ERROR sends it its stop action whichever engine was used.
        if (state == "CONNECTED" && runCatching { awgTunnel.isUp() }.getOrDefault(false)) {
            ContextCompat.startForegroundService(
                this,
                Intent(this, AwgNotificationMonitorService::class.java)
            )
        } else if (state == "DISCONNECTED" || state == "ERROR") {
            startService(
                Intent(this, AwgNotificationMonitorService::class.java)
                    .setAction("com.elledor.app.notification.STOP_AWG_MONITOR")
            )
        }
        // Stats and the speed loop start on CONNECTED only in the foreground; otherwise onResume
        // starts them later.
        if (state == "CONNECTED" && activityForeground) {
            if (xrayTunnel.isUp()) {
                xrayTunnel.setStatsEnabled(true)
            }
            startSpeedLoop()
        } else if (state == "DISCONNECTED" || state == "ERROR") {
            stopSpeedLoop()
        }
    }

    private fun sendPingResult(requestId: String, ms: Long?) {
        diagnosticLogger.event("PING_RESULT", "request=$requestId ms=${ms ?: "timeout"}")
        val detail = JSONObject().put("requestId", requestId)
        if (ms != null) {
            detail.put("ms", ms)
        }
        if (!::webView.isInitialized) return
        webView.post {
            webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('vf:pingresult',{detail:$detail}));",
                null
            )
        }
    }

    private fun sendDiagnosticHttpResult(requestId: String, bytes: Long?, durationMs: Long?) {
        diagnosticLogger.event(
            "SPEEDTEST_HTTP_RESULT",
            "request=$requestId bytes=${bytes ?: -1L} durationMs=${durationMs ?: -1L}"
        )
        val detail = JSONObject().put("requestId", requestId)
        if (bytes != null) {
            detail.put("bytes", bytes)
        }
        if (durationMs != null) {
            detail.put("durationMs", durationMs)
        }
        if (!::webView.isInitialized) return
        webView.post {
            webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('vf:diagnostichttpresult',{detail:$detail}));",
                null
            )
        }
    }

    private fun sendAppBackgroundEvent() {
        if (!::webView.isInitialized) return
        webView.post {
            webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('vf:appbackground',{}));", null)
        }
    }

    /**
     * The reported type comes from the first non-VPN network with internet access, falling back to
     * the active network, while the vpn flag comes from the active network. With a VPN running
     * over Wi-Fi this logs type=wifi vpn=true. The page event has no detail, so these values reach
     * only the log.
     */
    private fun notifyNetworkChange() {
        val activeNetwork = connectivityManager?.activeNetwork
        val activeCapabilities = activeNetwork?.let { connectivityManager?.getNetworkCapabilities(it) }
        // Prefer an underlying non-VPN network with internet access.
        val capabilities = connectivityManager?.allNetworks
            ?.asSequence()
            ?.mapNotNull { network -> connectivityManager?.getNetworkCapabilities(network) }
            ?.firstOrNull {
                !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
            ?: activeCapabilities
        // Checks run in this order, so a network with both Wi-Fi and cellular transports counts as
        // "wifi".
        val type = when {
            capabilities == null -> "none"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
        val internet = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        val validated = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        val vpn = activeCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        diagnosticLogger.event(
            "NETWORK_CHANGE",
            "type=$type internet=$internet validated=$validated vpn=$vpn"
        )
        if (!::webView.isInitialized) return
        webView.post {
            webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('vf:networkchange',{}));", null)
        }
    }

    /**
     * Samples once a second. AWG counters are read from the controller, and Xray counters come
     * from the last stats broadcast. Because stopSpeedLoop clears the baseline, the first speed is
     * sent on the second sample.
     */
    private fun startSpeedLoop() {
        stopSpeedLoop()
        speedJob = appScope.launch {
            while (isActive) {
                val counters = if (runCatching { awgTunnel.isUp() }.getOrDefault(false)) {
                    awgTunnel.trafficBytes()
                } else if (xrayTunnel.isUp()) {
                    latestXrayCounters
                } else {
                    null
                }
                val now = System.nanoTime()
                if (counters != null) {
                    val rx = counters.first
                    val tx = counters.second
                    val previousRx = lastRxBytes
                    val previousTx = lastTxBytes
                    // Counters that went down, for example after a tunnel restart, give no speed
                    // for that sample and only reset the baseline. Rx rising from 10,000,000 to
                    // 15,000,000 bytes over 1.0 s gives 5,000,000 / 1e6 / 1.0 = 5.0 MB/s.
                    if (previousRx != null && previousTx != null && rx >= previousRx && tx >= previousTx) {
                        val seconds = (now - lastSpeedAtNanos) / 1e9
                        if (seconds > 0.0) {
                            sendTunnelSpeed(
                                (rx - previousRx) / 1e6 / seconds,
                                (tx - previousTx) / 1e6 / seconds,
                                rx,
                                tx
                            )
                        }
                    }
                    lastRxBytes = rx
                    lastTxBytes = tx
                    lastSpeedAtNanos = now
                } else {
                    // With no tunnel up the baseline is cleared, so a newly raised tunnel's
                    // counters are never compared with old ones.
                    lastRxBytes = null
                    lastTxBytes = null
                }
                delay(1000L)
            }
        }
    }

    /**
     * lastSpeedAtNanos is left as it is; with the byte baselines null it is overwritten before
     * being used again.
     */
    private fun stopSpeedLoop() {
        speedJob?.cancel()
        speedJob = null
        lastRxBytes = null
        lastTxBytes = null
    }

    /**
     * Speeds are in megabytes per second with 1 MB = 1,000,000 bytes, alongside the raw cumulative
     * byte counts.
     */
    private fun sendTunnelSpeed(downMBps: Double, upMBps: Double, rxBytes: Long, txBytes: Long) {
        val detail = JSONObject()
            .put("downMBps", downMBps)
            .put("upMBps", upMBps)
            .put("rxBytes", rxBytes)
            .put("txBytes", txBytes)
        if (!::webView.isInitialized) return
        webView.post {
            webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('vf:tunnelspeed',{detail:$detail}));",
                null
            )
        }
    }

    /**
     * Re-announces an already running tunnel as CONNECTED to the notification and the page when no
     * connect is in progress and the server code is not blank. It goes around sendVpnState, so
     * haptics, the monitor service and the speed loop are not touched.
     */
    private fun reconcileActiveVpnPresentation() {
        if (connectInFlight || pendingVpnConnect != null) return
        val serverCode = when {
            runCatching { awgTunnel.isUp() }.getOrDefault(false) -> awgTunnel.serverCode()
            xrayTunnel.isUp() -> xrayTunnel.serverCode()
            else -> null
        }?.takeIf { it.isNotBlank() } ?: return
        VpnNotificationController.state(
            this,
            "CONNECTED",
            VpnNotificationStore.load(this),
            serverCode
        )
        val detail = JSONObject().put("state", "CONNECTED").put("serverCode", serverCode)
        webView.post {
            if (!isDestroyed && webUiReady) {
                webView.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('vf:vpnstate',{detail:$detail}));",
                    null
                )
            }
        }
    }

    /**
     * Does nothing until the first page load has finished. JSONObject.quote turns the source into
     * a quoted JavaScript string literal. bootLaunch is true only on the first "page-loaded" event
     * after a boot launch, because the flag is cleared here.
     */
    private fun notifyAppActive(source: String) {
        if (!::webView.isInitialized || !webUiReady) return
        diagnosticLogger.event("APP_ACTIVE", source)
        reconcileActiveVpnPresentation()
        val quotedSource = JSONObject.quote(source)
        val bootLaunch = source == "page-loaded" && launchedFromBoot
        if (source == "page-loaded") {
            launchedFromBoot = false
        }
        webView.post {
            webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('vf:appactive',{detail:{source:$quotedSource,at:Date.now(),bootLaunch:$bootLaunch}}));",
                null
            )
        }
        // A failed version check is ignored; only a remote versionCode above the installed one
        // asks the page's ElleDorWebLabUpdate to run its own check.
        appScope.launch {
            val remote = runCatching { UpdateManager.checkVersion() }.getOrNull()
            if (remote != null && remote.versionCode > BuildConfig.VERSION_CODE) {
                webView.post {
                    webView.evaluateJavascript("window.ElleDorWebLabUpdate?.check?.();", null)
                }
            }
        }
    }

    private fun stableAndroidDeviceId(): String? = DeviceIdentity.read(this)

    override fun onResume() {
        super.onResume()
        // The flag is set before notifyAppActive so any CONNECTED state sent during it already
        // counts as foreground.
        activityForeground = true
        if (::webView.isInitialized) {
            webView.onResume()
        }
        notifyAppActive("resume")
        // onPause stopped the speed loop and Xray stats, so both restart here when either tunnel
        // is up.
        if (runCatching { awgTunnel.isUp() }.getOrDefault(false) ||
            xrayTunnel.isUp()
        ) {
            if (xrayTunnel.isUp()) {
                xrayTunnel.setStatsEnabled(true)
            }
            startSpeedLoop()
        }
        val downloaded = downloadedUpdate
        // The installer is opened here only if no download is running, the file still exists, it
        // was not already offered for this path, and the app may request package installs.
        if (updateDownloadJob?.isActive != true &&
            downloaded != null &&
            downloaded.file.exists() &&
            installerOfferedFor != downloaded.file.absolutePath &&
            packageManager.canRequestPackageInstalls()
        ) {
            runCatching {
                if (UpdateManager.requestInstall(this@MainActivity, downloaded.file)) {
                    installerOfferedFor = downloaded.file.absolutePath
                    sendNativeUpdateEvent(JSONObject().put("type", "installer_opened"))
                }
            }
        }
    }

    override fun onPause() {
        // Cleared first so haptic ticks already queued are skipped once the screen leaves the
        // foreground.
        activityForeground = false
        // Xray traffic counters are only requested while the screen is in the foreground.
        xrayTunnel.setStatsEnabled(false)
        diagnosticLogger.event("APP_INACTIVE", "onPause")
        stopSpeedLoop()
        sendAppBackgroundEvent()
        if (::webView.isInitialized) {
            webView.onPause()
        }
        super.onPause()
    }

    /**
     * Removes the diagnostics listener, both receivers and the network callback, ignoring errors,
     * then cancels appScope, which also stops a running update download, the speed loop and
     * haptics. Tunnel work in VpnFastConnect.scope keeps running.
     */
    override fun onDestroy() {
        diagnosticLogger.event(
            "ACTIVITY_DESTROY",
            "changingConfig=${isChangingConfigurations}"
        )
        DiagnosticSessionManager.setListener(null)
        pingResultReceiver?.let { runCatching { unregisterReceiver(it) } }
        xrayStatsReceiver?.let { runCatching { unregisterReceiver(it) } }
        if (networkCallbackRegistered) {
            runCatching { connectivityManager?.unregisterNetworkCallback(networkCallback) }
        }
        appScope.cancel()
        if (::webView.isInitialized) {
            webView.destroy()
        }
        super.onDestroy()
    }

    companion object {
        private const val APP_DOMAIN = "webapp.example"
        private const val ASSET_ENTRY = "https://webapp.example/app/index.html"
        /**
         * Time between connection ticks while a connect is in progress, after the first 180 ms
         * delay.
         */
        private const val CONNECTING_HAPTIC_INTERVAL_MS = 420L
        private const val CONNECTION_HAPTIC_FALLBACK_MS = 24L
        private const val DEVICE_IDENTITY_KEY = "device_uid"
        private const val DEVICE_IDENTITY_PREFS = "vpn_freedom_device_identity"
        private const val DEVICE_ID_HASH_DOMAIN = "vpn-freedom-android-device-v1"
        private const val ERROR_HAPTIC_GAP_MS = 80L
        private const val ERROR_HAPTIC_PULSE_MS = 110L
        /**
         * Public so other code can set it on the launch intent; onCreate reads it as a boolean.
         */
        const val EXTRA_BOOT_LAUNCH = "com.elledor.app.EXTRA_BOOT_LAUNCH"
        /**
         * 6 × 1024 × 1024 bytes, the icon cache budget used by sizeOf.
         */
        private const val ICON_CACHE_BYTES = 6291456
        private const val ICON_HOST = "elledor.icons"
        /**
         * Icons are drawn at this size in pixels before PNG encoding.
         */
        private const val ICON_SIZE_PX = 96
        private const val LEGACY_DEVICE_IDENTITY_KEY = "legacy_device_uid_v1"
        private const val UI_HAPTIC_FALLBACK_MS = 35L
    }
}
