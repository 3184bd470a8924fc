// The host's side of what a device gives the app, for Robolectric (registered in
// robolectric.properties): a VPN interface from VpnService.Builder, binds connected to the bound
// service's own onBind, every script the WebView evaluates, and the plain JDK network stack for
// Network.openConnection.
package stubs.host

import android.content.Intent
import android.content.ServiceConnection
import android.net.Network
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.webkit.ValueCallback
import android.webkit.WebView
import java.net.URL
import java.net.URLConnection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowWebView

/** Stands in for the system's VPN device: records what the app asks for and gives it an interface. */
@Implements(VpnService.Builder::class)
class HostVpnBuilder {
    @RealObject lateinit var real: VpnService.Builder

    @Implementation fun addAddress(address: String, prefix: Int): VpnService.Builder = record("address $address/$prefix")
    @Implementation fun addRoute(address: String, prefix: Int): VpnService.Builder = record("route $address/$prefix")
    @Implementation fun addDnsServer(address: String): VpnService.Builder = record("dns $address")
    @Implementation fun addAllowedApplication(packageName: String): VpnService.Builder = record("allow $packageName")
    @Implementation fun addDisallowedApplication(packageName: String): VpnService.Builder = record("disallow $packageName")
    @Implementation fun setSession(session: String): VpnService.Builder = record("session $session")
    @Implementation fun establish(): ParcelFileDescriptor? =
        if (refused) null else ParcelFileDescriptor.createPipe().let { it[1].close(); it[0] }.also { builder += "established" }

    private fun record(line: String): VpnService.Builder {
        builder += line
        return real
    }

    companion object {
        /** What the app asked the VPN device for, in order. */
        val builder = mutableListOf<String>()
        /** A device that gives no interface now, as when another VPN app has taken the consent. */
        var refused = false
    }
}

/** Connects each bind to the service's own onBind, through [ServiceHost]. */
@Implements(className = "android.app.ContextImpl")
class HostContextImpl : ShadowContextImpl() {
    @Implementation
    override fun bindService(intent: Intent, connection: ServiceConnection, flags: Int): Boolean =
        ServiceHost.bind(intent, connection)

    @Implementation
    override fun unbindService(connection: ServiceConnection) = ServiceHost.unbind(connection)
}

/** Records every script evaluated in a WebView, in order. */
@Implements(WebView::class)
class HostWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        synchronized(scripts) { scripts += script }
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val scripts = mutableListOf<String>()
    }
}

/** A device's network opens connections through the platform's stack; here that is the JDK's. */
@Implements(Network::class)
class HostNetwork : ShadowNetwork() {
    @Implementation
    fun openConnection(url: URL): URLConnection = url.openConnection()
}
