// Runs the app's services as the system would under Robolectric, which only records startService:
// one instance per service, created on its first start or bind and destroyed when it stops.
package stubs.host

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object ServiceHost {
    private class Running(val controller: ServiceController<out Service>) {
        var lastStartId = 0
        var started = false
        val connections = mutableSetOf<ServiceConnection>()
    }

    private val running = LinkedHashMap<String, Running>()
    private var nextStartId = 0

    /** The running instance of [type], or null. */
    fun <T : Service> instance(type: Class<T>): T? = running[type.name]?.controller?.get()?.let(type::cast)

    /** Hands every recorded start and stop to the services; true when there was any. */
    fun pump(): Boolean {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var any = false
        while (true) {
            val intent = app.nextStartedService ?: break
            any = true
            val service = runningFor(intent.component!!)
            service.started = true
            service.lastStartId = ++nextStartId
            service.controller.withIntent(intent).startCommand(0, service.lastStartId)
        }
        while (true) {
            val intent = app.nextStoppedService ?: break
            any = true
            running[intent.component!!.className]?.let { destroy(intent.component!!.className) }
        }
        // stopSelf(startId) stops a service only when no later start has arrived.
        running.entries.toList().forEach { (name, service) ->
            val shadow = shadowOf(service.controller.get())
            if (shadow.isStoppedBySelf && maxOf(shadow.stopSelfId, shadow.stopSelfResultId).let { it <= 0 || it >= service.lastStartId }) {
                any = true
                destroy(name)
            }
        }
        return any
    }

    fun bind(intent: Intent, connection: ServiceConnection): Boolean {
        val component = intent.component ?: return false
        val service = runningFor(component)
        val binder = service.controller.get().onBind(intent)
        service.connections += connection
        Handler(Looper.getMainLooper()).post {
            if (binder == null) connection.onNullBinding(component) else connection.onServiceConnected(component, binder)
        }
        return true
    }

    fun unbind(connection: ServiceConnection) {
        val (name, service) = running.entries.firstOrNull { connection in it.value.connections } ?: return
        service.connections -= connection
        // A service that was only bound ends with its last binding.
        if (service.connections.isEmpty() && !service.started) destroy(name)
    }

    /** Destroys every running service, as the process ending would. */
    fun reset() {
        running.keys.toList().forEach(::destroy)
        nextStartId = 0
    }

    private fun runningFor(component: ComponentName): Running = running.getOrPut(component.className) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(component.className) as Class<Service>
        Running(Robolectric.buildService(type).create())
    }

    private fun destroy(name: String) {
        running.remove(name)?.controller?.destroy()
    }
}
