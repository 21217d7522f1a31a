package app.caldetor.cast

import androidx.fragment.app.FragmentActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.cast.CastStandIn

/** The example: does a Flutter engine's part with the plug-in on two stand-in Cast devices, printing what comes back. Asserts nothing. */
@RunWith(RobolectricTestRunner::class)
class CastExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Devices keep their addition order, so the kitchen device comes last in each device list.
        CastStandIn.addDevice("living-room", "Living Room TV")
        CastStandIn.addDevice("kitchen", "Kitchen Display")
        val engine = Engine { channel, event -> println("event  ${channel.substringAfterLast('/')}: $event") }
        engine.attach(activity)
        engine.listen()
        fun call(method: String, arguments: Map<String, Any?>? = null) =
            println("answer $method${arguments ?: ""}: ${engine.call(method, arguments)}")

        call("startDiscovery")
        call("getSnapshot")
        // The id comes from the newest device list, and the last entry of that list is the kitchen
        // route.
        call("connect", mapOf("id" to engine.devices.last().first()["id"]))
        call("loadVod", mapOf("url" to "https://media.example/film.mp4", "title" to "Film", "startSeconds" to 42))
        // Moving the clock 3 s lets the progress updates that fall due meanwhile be printed.
        Engine.runFor(3)
        call("pause")
        call("seek", mapOf("seconds" to 600))
        call("play")
        Engine.runFor(3)
        call("getSnapshot")
        call("stop")
        call("loadLive", mapOf("url" to "https://media.example/live/index.m3u8", "title" to "News"))
        call("disconnect")
        call("stopDiscovery")
        engine.detach()
    }
}
