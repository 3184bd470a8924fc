// The host that runs the app here, for the start and the tests: the control-API stand-in with the
// app's hosts pointed at it, VPN consent and notification permission given as after the user
// agreed, a Wi-Fi network with internet, MainActivity as the system creates it, its services run
// by ServiceHost, and what the activity tells the page read back from the WebView's scripts.
package stubs.host

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import java.time.Duration
import com.elledor.app.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import stubs.server.ControlApiStandIn
import stubs.server.StandInHosts

object AppHost {
    const val PAGE_URL = "https://webapp.example/app/index.html"

    lateinit var standIn: ControlApiStandIn
        private set
    lateinit var token: String
        private set
    var controller: ActivityController<MainActivity>? = null
        private set

    val app get() = RuntimeEnvironment.getApplication()
    val activity: MainActivity get() = controller!!.get()
    val webView: WebView
        get() = (activity.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as WebView
    val bridge: Any get() = shadowOf(webView).getJavascriptInterface("ElleDorAndroid")
    val scripts: List<String> get() = synchronized(HostWebView.scripts) { HostWebView.scripts.toList() }

    /** Starts the stand-in and prepares the device; each test (or the start) begins here. */
    fun start() {
        resetProcess()
        standIn = ControlApiStandIn().also { it.start() }
        StandInHosts.install(standIn.port)
        token = standIn.issueToken()
        ShadowVpnService.setPrepareResult(null)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        listOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET,
            NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
            NetworkCapabilities.NET_CAPABILITY_VALIDATED,
        ).forEach { shadowOf(wifi).addCapability(it) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
    }

    /** Creates MainActivity as the system does, from [intent] when given. */
    fun launch(intent: Intent? = null): MainActivity {
        controller = (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)).setup()
        pump()
        return activity
    }

    /** The WebView's part of loading the page: the activity's client serves it, then it has finished. */
    fun loadPage(): WebResourceResponse? {
        val client = shadowOf(webView).webViewClient
        val response = client.shouldInterceptRequest(webView, request(PAGE_URL))
        client.onPageFinished(webView, PAGE_URL)
        pump()
        return response
    }

    fun request(url: String): WebResourceRequest = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /** Calls a bridge method by name, converting each argument to the method's parameter type. */
    fun call(method: String, vararg args: Any?): Any? {
        val target = bridge.javaClass.methods.first { it.name == method && it.parameterCount == args.size }
        target.isAccessible = true
        val values = target.parameterTypes.zip(args).map { (type, value) ->
            when (type) {
                Int::class.javaPrimitiveType -> (value as Number).toInt()
                Long::class.javaPrimitiveType -> (value as Number).toLong()
                Boolean::class.javaPrimitiveType -> value as Boolean
                else -> value?.toString()
            }
        }
        return target.invoke(bridge, *values.toTypedArray()).also { pump() }
    }

    /** Runs the main looper and the services until nothing is left for them now. */
    fun pump() {
        do {
            shadowOf(Looper.getMainLooper()).idle()
        } while (ServiceHost.pump())
    }

    /** Lets the app and its background work run for [millis]. */
    fun runFor(millis: Long, onTick: () -> Unit = {}) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            pump()
            onTick()
            tick()
        }
    }

    /** Runs the app until [condition] holds, or fails after [millis]. */
    fun waitUntil(what: String, millis: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (true) {
            pump()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what; scripts: ${scripts.takeLast(8)}" }
            tick()
        }
    }

    // Time passes on the main looper as on a device: its clock follows the real one.
    private fun tick() {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }

    /** The details of the vf:<name> events the activity sent to the page, in order ("native" for update events). */
    fun events(name: String): List<JSONObject> = scripts.mapNotNull { script ->
        val detail = if (name == "native") {
            script.substringAfter("onNativeEvent(", "").removeSuffix(");").takeIf { it.isNotEmpty() }
        } else {
            script.takeIf { it.contains("CustomEvent('$name',") }
                ?.substringAfter("{detail:", "{}")?.removeSuffix("}));")
        }
        detail?.let { JSONObject(it.ifEmpty { "{}" }) }
    }

    fun states(): List<String> = events("vf:vpnstate").map { it.getString("state") }

    fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** Ends the activity and the services and stops the stand-in. */
    fun stop() {
        controller?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        controller = null
        pump()
        ServiceHost.reset()
        if (::standIn.isInitialized) standIn.stop()
    }

    /** What a new process would start with: the app's and stand-ins' singletons cleared. */
    private fun resetProcess() {
        synchronized(HostWebView.scripts) { HostWebView.scripts.clear() }
        HostVpnBuilder.builder.clear()
        HostVpnBuilder.refused = false
        ServiceHost.reset()
        setStatic("com.elledor.app.vpn.AwgTunnelController", "instance", null)
        setStatic("com.elledor.app.vpn.VpnNotificationStore", "persistenceFailed", false)
        listOf("logger", "state", "listener").forEach { setStatic("com.elledor.app.diagnostics.DiagnosticSessionManager", it, null) }
        val device = Class.forName("org.amnezia.awg.backend.GoBackend").getDeclaredField("device")
        device.isAccessible = true
        (device.get(null) as MutableMap<*, *>).clear()
        xray.core.XrayCore.stop()
    }

    private fun setStatic(className: String, field: String, value: Any?) {
        val type = Class.forName(className)
        val holder = runCatching { type.getDeclaredField("INSTANCE").get(null) }.getOrNull()
        type.getDeclaredField(field).apply { isAccessible = true }.set(holder, value)
    }

    /** A bridge call line of the start: a JSON array of the method's name and its arguments. */
    fun callLine(line: String): Any? {
        val parts = JSONArray(line.replace("\$TOKEN", token))
        return call(parts.getString(0), *(1 until parts.length()).map { parts.get(it) }.toTypedArray())
    }
}
