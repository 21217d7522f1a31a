// Stand-in for Google Play services' Cast runtime and for the Cast devices on the network, which
// these machines lack. Devices named by whoever runs it (addDevice) are published as MediaRouter
// routes while discovery is requested; selecting a route starts a session on its device, and
// unselecting it, or endCurrentSession, ends it. Robolectric shadows in CastShadows.kt hand this to the plug-in.
package standin.cast

import android.content.Context
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import androidx.mediarouter.media.MediaRouteDescriptor
import androidx.mediarouter.media.MediaRouteDiscoveryRequest
import androidx.mediarouter.media.MediaRouteProvider
import androidx.mediarouter.media.MediaRouteProviderDescriptor
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.Session
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadow.api.Shadow

object CastStandIn {
    internal val devices = linkedMapOf<String, CastDevice>()
    internal var castContext: CastContext? = null
    internal var sessionManager: StandInSessionManager? = null
    private var provider: RouteProvider? = null

    fun addDevice(id: String, name: String) {
        // The device carries only an id and a name; its other CastDevice fields stay unset.
        val p = Parcel.obtain()
        val header = SafeParcelWriter.beginObjectHeader(p)
        SafeParcelWriter.writeString(p, 2, id, false)
        SafeParcelWriter.writeString(p, 4, name, false)
        SafeParcelWriter.finishObjectHeader(p, header)
        p.setDataPosition(0)
        devices[id] = CastDevice.CREATOR.createFromParcel(p)
        p.recycle()
        provider?.publish()
    }

    fun removeDevice(id: String) { devices.remove(id); provider?.publish() }

    /** The Cast runtime starts with the app's first CastContext.getSharedInstance. */
    internal fun context(ctx: Context): CastContext = castContext ?: Shadow.newInstanceOf(CastContext::class.java).also {
        castContext = it
        sessionManager = StandInSessionManager(ctx)
        provider = RouteProvider(ctx).also { p -> MediaRouter.getInstance(ctx).addProvider(p) }
    }

    /** Robolectric keeps statics between tests: the stand-in and androidx's global router start anew for each. */
    class Reset : TestEnvironmentLifecyclePlugin {
        override fun onSetupApplicationState() {
            devices.clear(); castContext = null; sessionManager = null; provider = null
            MediaRouter::class.java.getDeclaredField("sGlobal").apply { isAccessible = true }.set(null, null)
        }
    }
}

internal class RouteProvider(ctx: Context) : MediaRouteProvider(ctx) {
    override fun onDiscoveryRequestChanged(request: MediaRouteDiscoveryRequest?) = publish()

    /** One route a device while discovery is requested; the route of a running session stays. */
    fun publish() {
        val filter = IntentFilter().apply {
            addCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
        }
        val inSession = CastStandIn.sessionManager?.currentCastSession?.castDevice?.deviceId
        descriptor = MediaRouteProviderDescriptor.Builder().addRoutes(
            CastStandIn.devices.values.filter { discoveryRequest != null || it.deviceId == inSession }.map {
                MediaRouteDescriptor.Builder(it.deviceId, it.friendlyName).addControlFilter(filter)
                    .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE).build()
            }
        ).build()
    }

    override fun onCreateRouteController(routeId: String) = object : RouteController() {
        override fun onSelect() { CastStandIn.sessionManager?.start(CastStandIn.devices.getValue(routeId)) }
        override fun onUnselect(reason: Int) { CastStandIn.sessionManager?.end() }
    }
}

/** Sessions as Play services runs them: each step reaches the listeners on a later turn of the main looper. */
internal class StandInSessionManager(private val ctx: Context) : SessionManager(null, ctx) {
    private val main = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<SessionManagerListener<CastSession>>()
    private var session: CastSession? = null

    override fun getCurrentCastSession() = session

    /**
     * The type is ignored, so every listener gets CastSession events; the Cast SDK delivers only
     * the sessions of that type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : Session> addSessionManagerListener(listener: SessionManagerListener<T>, type: Class<T>) {
        listeners += listener as SessionManagerListener<CastSession>
    }

    override fun <T : Session> removeSessionManagerListener(listener: SessionManagerListener<T>, type: Class<T>) {
        listeners.remove<Any>(listener)
    }

    /** Ends the session by unselecting its route, as the Cast runtime does. */
    override fun endCurrentSession(stopCasting: Boolean) = MediaRouter.getInstance(ctx).unselect(MediaRouter.UNSELECT_REASON_STOPPED)

    fun start(device: CastDevice) {
        val s = Shadow.newInstanceOf(CastSession::class.java)
        val state = Shadow.extract<ShadowCastSession>(s)
        state.device = device
        state.connecting = true
        session = s
        main.post {
            listeners.toList().forEach { it.onSessionStarting(s) }
            main.post {
                state.connecting = false
                state.connected = true
                state.client = Shadow.newInstanceOf(RemoteMediaClient::class.java)
                listeners.toList().forEach { it.onSessionStarted(s, device.deviceId) }
            }
        }
    }

    fun end() {
        val s = session ?: return
        val state = Shadow.extract<ShadowCastSession>(s)
        main.post {
            listeners.toList().forEach { it.onSessionEnding(s) }
            main.post {
                if (session === s) session = null
                state.connected = false
                listeners.toList().forEach { it.onSessionEnded(s, 0) }
            }
        }
    }
}
