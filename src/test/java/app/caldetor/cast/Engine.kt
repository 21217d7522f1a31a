/*
 * Takes the Flutter engine's part in process. attach hands CastNativePlugin a binding whose stub
 * messenger collects the channel handlers, listen subscribes to the devices and events streams and
 * appends every item to devices and events, and call invokes the method handler and then drains
 * the main looper so that answers and events posted there are seen. attach must come before listen
 * and call, since both look up their handler by channel name with getValue, which throws when the
 * handler is absent. idle runs what is due on Robolectric's main looper without moving the clock,
 * while runFor moves the clock.
 */
package app.caldetor.cast

import android.app.Activity
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Does the Flutter engine's part for the example and the tests: attaches the plug-in, listens on its streams, calls its methods. */
class Engine(private val onEvent: (String, Any?) -> Unit = { _, _ -> }) {
    val messenger = BinaryMessenger()
    val plugin = CastNativePlugin()
    private val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)
    // Holds one entry for each list sent on the devices stream, newest last.
    val devices = mutableListOf<List<Map<String, Any?>>>()
    val events = mutableListOf<Map<String, Any?>>()

    fun attach(activity: Activity? = null) {
        plugin.onAttachedToEngine(binding)
        activity?.let { plugin.onAttachedToActivity(ActivityPluginBinding(it)) }
    }

    fun listen() {
        listen(DEVICES) { @Suppress("UNCHECKED_CAST") devices += it as List<Map<String, Any?>> }
        listen(EVENTS) { @Suppress("UNCHECKED_CAST") events += it as Map<String, Any?> }
    }

    private fun listen(channel: String, into: (Any?) -> Unit) {
        messenger.streamHandlers.getValue(channel).onListen(null, object : EventChannel.EventSink {
            // The sink records the item and passes the full channel name to onEvent.
            override fun success(event: Any?) { into(event); onEvent(channel, event) }
        })
    }

    /** Sends a call, lets the main looper run, and gives the answer: NOT_IMPLEMENTED, NO_ANSWER or the value. */
    fun call(method: String, arguments: Map<String, Any?>? = null, onAnswer: (Any?) -> Unit = {}): Any? {
        // The answer stays NO_ANSWER when the plug-in defers it past idle; onAnswer still receives
        // the later value.
        var answer: Any? = NO_ANSWER
        messenger.methodHandlers.getValue(METHODS).onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result; onAnswer(result) }
            override fun notImplemented() { answer = NOT_IMPLEMENTED; onAnswer(answer) }
        })
        idle()
        return answer
    }

    fun detach() {
        // Activity detach comes first, and it runs even when attach was given no activity.
        plugin.onDetachedFromActivity()
        plugin.onDetachedFromEngine(binding)
    }

    companion object {
        const val METHODS = "caldetor/cast_native"
        const val DEVICES = "caldetor/cast_native/devices"
        const val EVENTS = "caldetor/cast_native/events"
        const val NOT_IMPLEMENTED = "notImplemented"
        const val NO_ANSWER = "no answer"

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Lets the clock run, delivering what falls due on the main looper meanwhile. */
        fun runFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    }
}
