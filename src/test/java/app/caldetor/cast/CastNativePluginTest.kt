package app.caldetor.cast

import android.util.Log
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.framework.CastContext
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadow.api.Shadow
import standin.cast.CastStandIn
import standin.cast.ShadowRemoteMediaClient

@RunWith(RobolectricTestRunner::class)
class CastNativePluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val engine = Engine()

    /**
     * Pairs each connection event's state with its device name, in arrival order; the tests apply
     * distinct() so that a repeated pair counts only once.
     */
    private fun connections(of: Engine = engine) = of.events.filter { it["type"] == "connection" }.map { it["state"] to it["deviceName"] }
    private fun playback() = engine.events.last { it["type"] == "playback" }
    private fun receiverMedia(): MediaInfo? = CastContext.getSharedInstance(app).sessionManager.currentCastSession?.remoteMediaClient?.mediaInfo

    /**
     * Adds two devices, tv then hall; listen comes before startDiscovery so that the first device
     * list is recorded.
     */
    private fun discovering() {
        CastStandIn.addDevice("tv", "Living Room TV")
        CastStandIn.addDevice("hall", "Hall Speaker")
        engine.attach()
        engine.listen()
        engine.call("startDiscovery")
    }

    @Test
    fun attachRegistersChannelsDetachReleasesThem() {
        engine.attach()
        // attach registers exactly one method channel and the two stream channels.
        assertEquals(setOf(Engine.METHODS), engine.messenger.methodHandlers.keys)
        assertEquals(setOf(Engine.DEVICES, Engine.EVENTS), engine.messenger.streamHandlers.keys)
        // A method the plug-in does not handle answers notImplemented.
        assertEquals(Engine.NOT_IMPLEMENTED, engine.call("setVolume"))
        engine.listen()
        // An unknown route id produces no event; the only trace is the warning checked next.
        engine.call("connect", mapOf("id" to "nowhere"))
        assertEquals(emptyList<Any>(), engine.events)
        assertTrue(ShadowLog.getLogsForTag("CaldeTorCastNativePlugin").any { it.type == Log.WARN && it.msg == "route not found: nowhere" })
        engine.detach()
        // detach must unregister every handler that attach registered.
        assertTrue(engine.messenger.methodHandlers.isEmpty() && engine.messenger.streamHandlers.isEmpty())
    }

    @Test
    fun discoveryFollowsDevicesUntilStopped() {
        discovering()
        // Route ids end with ':' and the id given to addDevice, and the list keeps addition order.
        val found = engine.devices.last().map { it["id"].toString().substringAfterLast(':') to it["name"] }
        assertEquals(listOf("tv" to "Living Room TV", "hall" to "Hall Speaker"), found)
        CastStandIn.removeDevice("hall")
        // The republished routes reach the plug-in only once the main looper runs.
        Engine.idle()
        assertEquals(listOf("Living Room TV"), engine.devices.last().map { it["name"] })
        engine.call("stopDiscovery")
        // After stopDiscovery, adding a device must not produce another device list.
        val updates = engine.devices.size
        CastStandIn.addDevice("den", "Den TV")
        Engine.idle()
        assertEquals(updates, engine.devices.size)
    }

    @Test
    fun connectByIdOrNameDisconnectAndEndFromOutside() {
        discovering()
        // The id argument also accepts a device name.
        engine.call("connect", mapOf("id" to "Living Room TV"))
        assertEquals(listOf("connecting" to "Living Room TV", "connected" to "Living Room TV"), connections().distinct())
        // The shadow client is taken while the session still exists, so the test can check
        // afterwards that disconnect removed the plug-in's callbacks and progress listeners.
        val client = Shadow.extract<ShadowRemoteMediaClient>(CastContext.getSharedInstance(app).sessionManager.currentCastSession!!.remoteMediaClient)
        engine.call("disconnect")
        assertEquals("disconnected" to "", connections().last())
        assertTrue(client.callbacks.isEmpty() && client.progressListeners.isEmpty())
        engine.events.clear()
        // Index 1 of the latest list is Hall Speaker, because the list follows addition order.
        engine.call("connect", mapOf("id" to engine.devices.last()[1]["id"]))
        assertEquals(listOf("connecting" to "Hall Speaker", "connected" to "Hall Speaker"), connections().distinct())
        // Ends the route from outside the plug-in; the session manager posts its ending steps, so
        // idle delivers them before the check.
        MediaRouter.getInstance(app).unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED)
        Engine.idle()
        assertEquals("disconnected" to "", connections().last())
    }

    @Test
    fun loadControlAndSnapshot() {
        discovering()
        // With no session, the snapshot holds only a disconnected connection entry and has no
        // playback key.
        assertEquals(mapOf("connection" to mapOf("type" to "connection", "state" to "disconnected", "deviceName" to "")), engine.call("getSnapshot"))
        engine.call("connect", mapOf("id" to "Living Room TV"))
        // startSeconds 30 becomes positionMs 30_000, and the .mp4 URL is sent with contentType
        // video/mp4.
        engine.call("loadVod", mapOf("url" to "https://media.test/film.mp4", "title" to "Film", "startSeconds" to 30, "imageUrl" to "https://media.test/film.jpg"))
        val loaded = mapOf("type" to "playback", "state" to "playing", "positionMs" to 30_000L, "isLive" to false, "title" to "Film", "contentId" to "https://media.test/film.mp4")
        assertEquals(loaded, playback())
        assertEquals("video/mp4", receiverMedia()?.contentType)
        Engine.runFor(3)
        assertTrue(playback()["positionMs"] as Long >= 32_000L)
        engine.call("pause")
        assertEquals("paused", playback()["state"])
        // Seeking while paused reports 100 s as 100_000 ms at once.
        engine.call("seek", mapOf("seconds" to 100))
        assertEquals(100_000L, playback()["positionMs"])
        engine.call("play")
        Engine.runFor(2)
        // Two seconds of play from 100_000 should put the snapshot position at 101_000 or more.
        val snapshot = engine.call("getSnapshot") as Map<*, *>
        assertEquals(mapOf("type" to "connection", "state" to "connected", "deviceName" to "Living Room TV"), snapshot["connection"])
        val reached = (snapshot["playback"] as Map<*, *>)["positionMs"] as Long
        assertTrue(reached >= 101_000L)
        engine.call("stop")
        assertEquals("idle", playback()["state"])
        engine.call("play")
        assertEquals("playing" to reached, playback()["state"] to playback()["positionMs"])
        // The query string follows the .m3u8 ending, and that ending is expected to give the HLS
        // type checked below; loadLive marks the item live.
        engine.call("loadLive", mapOf("url" to "https://media.test/live.m3u8?token=1", "title" to "News"))
        assertEquals(true to "News", playback()["isLive"] to playback()["title"])
        assertEquals("application/vnd.apple.mpegurl", receiverMedia()?.contentType)
    }

    @Test
    fun loadWithoutUrlOrUnplayableUrl() {
        discovering()
        engine.call("connect", mapOf("id" to "Living Room TV"))
        // Without a url, nothing reaches the receiver.
        engine.call("loadVod", mapOf("title" to "Nothing"))
        assertNull(receiverMedia())
        engine.call("loadVod", mapOf("url" to "rtsp://camera.test/1", "title" to "Camera"))
        assertTrue(engine.events.any { it["type"] == "loadError" && it["code"] == 2100 })
    }

    /**
     * Discovery and connection happen before listen, and their events must still arrive once
     * listening starts.
     */
    @Test
    fun eventsBeforeListenAreReplayedAndWarmSessionIsAnnounced() {
        CastStandIn.addDevice("tv", "Living Room TV")
        engine.attach()
        engine.call("startDiscovery")
        engine.call("connect", mapOf("id" to "Living Room TV"))
        engine.listen()
        assertEquals(listOf("connecting" to "Living Room TV", "connected" to "Living Room TV"), connections().distinct())
        // A second Engine attaching while the session runs must hear only connected, with no
        // connecting step.
        val second = Engine()
        second.attach()
        second.listen()
        assertEquals(listOf("connected" to "Living Room TV"), connections(second).distinct())
    }

    @Test
    fun devicePickerAnswersTheChosenRoute() {
        engine.attach()
        // Without an activity, the picker call answers null.
        assertNull(engine.call("showDevicePicker"))
        engine.detach()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        discovering()
        // Attaches the activity after the engine attach, through the plug-in's own ActivityAware
        // entry.
        engine.plugin.onAttachedToActivity(ActivityPluginBinding(activity))
        var picked: Any? = Engine.NO_ANSWER
        // The answer waits for the user's choice, so picked stays NO_ANSWER for now; a second
        // request while the picker is open answers null at once.
        engine.call("showDevicePicker") { picked = it }
        assertNull(engine.call("showDevicePicker"))
        // One second lets the chooser dialog show and fill its route list.
        Engine.runFor(1)
        val list = chooser(activity).requireDialog().findViewById<ListView>(androidx.mediarouter.R.id.mr_chooser_list)!!
        val routes = (0 until list.adapter.count).map { list.adapter.getItem(it) as MediaRouter.RouteInfo }
        // The chooser lists routes by name, so Hall Speaker comes first.
        assertEquals(listOf("Hall Speaker", "Living Room TV"), routes.map { it.name })
        // Clicking position 1 picks Living Room TV; the deferred answer is its route id, and the
        // plug-in then connects to it.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        Engine.idle()
        assertEquals(routes[1].id, picked)
        assertEquals(listOf("connecting" to "Living Room TV", "connected" to "Living Room TV"), connections().distinct())
        // Dismissing the picker without a choice answers null.
        engine.call("showDevicePicker") { picked = it }
        chooser(activity).dismiss()
        Engine.idle()
        assertNull(picked)
    }

    /**
     * Finds the chooser dialog by the fragment tag it is shown under.
     */
    private fun chooser(activity: FragmentActivity) = activity.supportFragmentManager.findFragmentByTag("MR_CHOOSER") as DialogFragment
}
