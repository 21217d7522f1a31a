/*
 * Bridges a Flutter app to the Google Cast framework on Android through one method channel and two
 * event channels. Dart calls arrive in onMethodCall and become media-router or remote-media-client
 * operations. The results come back asynchronously as "connection", "playback" and "loadError"
 * maps on the events stream, and as route lists on the devices stream. Session-listener and
 * media-client callbacks feed a shared cache of the last position, duration, media info and
 * emitted events. That cache serves three purposes: resuming on play, rate-limiting playback
 * events, and replaying state to a late Dart listener. onAttachedToEngine must run before any
 * other entry point, because it sets the lateinit channels, the context and the route selector.
 */
package app.caldetor.cast

import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.mediarouter.app.MediaRouteChooserDialogFragment
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.images.WebImage
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.math.abs

/**
 * Acts as the plugin, the method handler and the stream handler for the events channel, while the
 * devices channel gets its own anonymous handler. All state is plain fields with no locking, so it
 * relies on channel calls, Cast callbacks and playbackHandler all running on the main thread.
 */
class CastNativePlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    companion object { private const val TAG = "CaldeTorCastNativePlugin" }

    private lateinit var methodChannel: MethodChannel
    private lateinit var devicesChannel: EventChannel
    private lateinit var eventsChannel: EventChannel

    private lateinit var ctx: Context
    private var activity: FragmentActivity? = null
    private var castContext: CastContext? = null
    private var mediaRouter: MediaRouter? = null
    private lateinit var routeSelector: MediaRouteSelector

    /**
     * Discovered routes keyed by route id. The linked map keeps insertion order, so the device
     * list sent to Dart stays in discovery order, and a re-added id replaces its entry in place.
     */
    private val routes = linkedMapOf<String, MediaRouter.RouteInfo>()
    private var sessionManager: SessionManager? = null

    private var routerCallback: MediaRouter.Callback? = null
    private var mediaCallback: RemoteMediaClient.Callback? = null
    private var progressListener: RemoteMediaClient.ProgressListener? = null
    // The client the callbacks are registered on: once the session ends, currentClient() no longer finds it.
    private var mediaClient: RemoteMediaClient? = null

    /**
     * Cache of the last non-zero position and positive duration seen by buildPlaybackEvent. It
     * serves as a fallback when a status lacks them and as the resume point when play has to
     * reload; detachMediaCallback and load reset it.
     */
    private var lastKnownPositionMs: Long = 0L
    private var lastKnownDurationMs: Long = 0L
    /**
     * The media and live flag from the most recent load call, kept so that "play" can reload the
     * same stream when the receiver has gone idle.
     */
    private var lastMediaInfo: MediaInfo? = null
    private var lastIsLive: Boolean = false
    /**
     * Copies of the last connection and playback maps, re-sent to every new events listener in
     * onListen so it starts from the current state.
     */
    private var lastPlaybackEvent: Map<String, Any>? = null
    private var lastConnectionEvent: Map<String, Any?>? = null

    private var devicesSink: EventChannel.EventSink? = null
    private var eventsSink: EventChannel.EventSink? = null
    /**
     * Connection and loadError events produced while no events listener exists. They are flushed
     * in order on the next onListen; playback events are never queued here.
     */
    private val pendingEvents = mutableListOf<Map<String, Any?>>()

    /**
     * The Dart result of an open showDevicePicker call. It is answered exactly once, with the
     * route id on selection or with null on dismissal or failure, and is then cleared.
     */
    private var pendingPickerResult: MethodChannel.Result? = null
    private val PICKER_TAG = "MR_CHOOSER"

    // Anti-flood
    private var lastEmitState: String? = null
    /**
     * The -1 sentinels cannot equal a real position or duration, so the first playback event after
     * a reset always differs from the last emitted one.
     */
    private var lastEmitPosMs: Long = -1
    private var lastEmitDurMs: Long = -1
    private var lastEmitRealtimeMs: Long = 0L
    // Dispatcher eventi unico su Handler (main looper)
    private val playbackHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Only the newest event is kept, and at most one runnable is posted at a time. Several emits
     * within one main-looper turn therefore deliver just the last map, and the runnable clears the
     * posted flag before reading so that a later emit can post again.
     */
    private var pendingPlaybackEvent: Map<String, Any?>? = null
    private var playbackDispatchPosted: Boolean = false
    private val playbackDispatchRunnable: Runnable = Runnable {
        playbackDispatchPosted = false
        val ev = pendingPlaybackEvent
        pendingPlaybackEvent = null
        if (ev != null) {
            eventsSink?.success(ev)
        }
    }

    /**
     * The channel names must match those used on the Dart side. CastContext creation is wrapped
     * because it throws when Cast is unavailable; sessionManager then stays null and every session
     * call below turns into a no-op through the safe calls.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        ctx = binding.applicationContext
        Log.i(TAG, "onAttachedToEngine")

        methodChannel = MethodChannel(binding.binaryMessenger, "caldetor/cast_native")
        methodChannel.setMethodCallHandler(this)

        devicesChannel = EventChannel(binding.binaryMessenger, "caldetor/cast_native/devices")
        devicesChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                devicesSink = events
                emitDevicesSnapshot()
            }
            override fun onCancel(arguments: Any?) { devicesSink = null }
        })

        eventsChannel = EventChannel(binding.binaryMessenger, "caldetor/cast_native/events")
        eventsChannel.setStreamHandler(this)

        // CastContext
        try {
            castContext = CastContext.getSharedInstance(ctx)
            sessionManager = castContext?.sessionManager
            Log.i(TAG, "CastContext initialized")
        } catch (t: Throwable) {
            CastLog.warn("CastContext getSharedInstance failed: ", t.message, TAG)
        }

        // The selector accepts only routes that can run the default media receiver. Discovery,
        // route filtering and the picker dialog all use it, so it must be built before any of them
        // run.
        mediaRouter = MediaRouter.getInstance(ctx)
        routeSelector = MediaRouteSelector.Builder()
            .addControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
            .build()

        // The listener is registered before the existing session is checked, so a session that
        // connects in between is still reported by the listener.
        sessionManager?.addSessionManagerListener(sessionListener, CastSession::class.java)
        // If already connected (warm session), attach immediately
        val existing = sessionManager?.currentCastSession
        if (existing?.isConnected == true) {
            Log.i(TAG, "Existing Cast session detected on attach: ${existing.castDevice?.friendlyName}")
            emitConnection("connected", existing.castDevice?.friendlyName)
            attachMediaCallback()
        }
    }

    /**
     * Callbacks are removed before the session references are dropped, since both removal calls
     * need the manager and the client they were registered on.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
        devicesChannel.setStreamHandler(null)
        eventsChannel.setStreamHandler(null)
        stopDiscoveryInternal()
        detachMediaCallback()
        sessionManager?.removeSessionManagerListener(sessionListener, CastSession::class.java)
        sessionManager = null
        castContext = null
        devicesSink = null
        eventsSink = null
    }

    /**
     * Every branch except showDevicePicker replies right away. The outcomes of remote commands
     * reach Dart only later as events on the events stream, so a success reply here does not mean
     * the receiver obeyed.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startDiscovery" -> { startDiscoveryInternal(); result.success(null) }
            "stopDiscovery" -> { stopDiscoveryInternal(); result.success(null) }
            "getSnapshot" -> {
                // Snapshot dinamico: usa la sessione e il client per fotografare lo stato attuale
                result.success(snapshotPayload())
            }
            "connect" -> {
                // Dart può passare route.id oppure il nome; supportiamo entrambi
                val idOrName = (call.argument<String>("id") ?: "").trim()
                // A missing id becomes an empty string, which matches no route, so the call ends
                // with a "route not found" warning and no connection event.
                connectByIdOrName(idOrName)
                result.success(null)
            }
            "disconnect" -> {
                Log.i(TAG, "disconnect requested")
                // The true argument asks the framework to stop casting on the receiver as well as
                // ending the local session.
                try { sessionManager?.endCurrentSession(true) } catch (t: Throwable) { CastLog.warn("disconnect failed: ", t.message, TAG) }
                // Invia subito anche uno snapshot playback per visibilità immediata
                emitPlaybackFromClient()
                result.success(null)
            }
            "play" -> {
                Log.i(TAG, "play requested")
                val client = currentClient()
                if (client == null) {
                    Log.w(TAG, "play requested but no client")
                } else {
                    val st = client.mediaStatus
                    // An idle or unknown player, or no status at all, means that play() has
                    // nothing to resume. The cached media is reloaded instead, starting at the
                    // cached position for VOD. For example, with lastKnownPositionMs = 95000 the
                    // reload starts at 95 s; live streams always start at the live edge.
                    val shouldReload = (st?.playerState == MediaStatus.PLAYER_STATE_IDLE) || (st?.playerState == MediaStatus.PLAYER_STATE_UNKNOWN) || st == null
                    if (shouldReload) {
                        val mi = lastMediaInfo
                        if (mi != null) {
                            val req = MediaLoadRequestData.Builder()
                                .setMediaInfo(mi)
                                .setAutoplay(true)
                                .apply {
                                    if (!lastIsLive && lastKnownPositionMs > 0) setCurrentTime(lastKnownPositionMs)
                                }
                                .build()
                            client.load(req).setResultCallback { r ->
                                val code = r.status?.statusCode ?: -1
                                Log.i(TAG, "play (reload) status=$code")
                                // A null status is treated as a failure and reported with code -1.
                                if (r.status == null || !r.status.isSuccess) {
                                    emitLoadError(code, "CAF", "play reload failed status=$code")
                                }
                            }
                        } else {
                            Log.w(TAG, "play requested but no cached media info; sending play() directly")
                            client.play()?.setResultCallback { r -> Log.i(TAG, "play result status=${r.status?.statusCode}") }
                        }
                    } else {
                        client.play()?.setResultCallback { r -> Log.i(TAG, "play result status=${r.status?.statusCode}") }
                    }
                }
                result.success(null)
            }
            "pause" -> {
                Log.i(TAG, "pause requested")
                currentClient()?.pause()?.setResultCallback { r -> Log.i(TAG, "pause result status=${r.status?.statusCode}") }
                result.success(null)
            }
            "seek" -> {
                // Negative or missing seconds clamp to 0, and fractions are kept to the
                // millisecond: 12.5 becomes a seek to 12500 ms. With no connected client, nothing
                // is sent.
                val secs = (call.argument<Number>("seconds")?.toDouble() ?: 0.0).coerceAtLeast(0.0)
                val opts = MediaSeekOptions.Builder().setPosition((secs * 1000).toLong()).build()
                Log.i(TAG, "seek requested secs=$secs")
                currentClient()?.seek(opts)?.setResultCallback { r -> Log.i(TAG, "seek result status=${r.status?.statusCode}") }
                result.success(null)
            }
            "stop" -> {
                Log.i(TAG, "stop requested")
                currentClient()?.stop()?.setResultCallback {
                    Log.i(TAG, "stop result status=${it.status?.statusCode}")
                    // Emetti subito lo stato aggiornato
                    emitPlaybackFromClient()
                }
                result.success(null)
            }
            "loadVod" -> {
                // Without a url the call is answered at once and nothing is loaded or emitted.
                val url = call.argument<String>("url") ?: return result.success(null)
                val title = call.argument<String>("title") ?: ""
                val startSec = (call.argument<Number>("startSeconds")?.toDouble() ?: 0.0).coerceAtLeast(0.0)
                val imageUrl = call.argument<String>("imageUrl")
                // An explicit contentType from Dart wins over the guess made from the URL.
                val ct = call.argument<String>("contentType") ?: inferContentType(url)
                Log.i(TAG, "loadVod: url=$url start=$startSec content=$ct")
                load(url, title, imageUrl, ct, startAt = startSec, isLive = false)
                result.success(null)
            }
            "loadLive" -> {
                val url = call.argument<String>("url") ?: return result.success(null)
                val title = call.argument<String>("title") ?: ""
                val imageUrl = call.argument<String>("imageUrl")
                val ct = call.argument<String>("contentType") ?: inferContentType(url)
                Log.i(TAG, "loadLive: url=$url content=$ct")
                load(url, title, imageUrl, ct, startAt = 0.0, isLive = true)
                result.success(null)
            }
            "showDevicePicker" -> {
                // With no FragmentActivity, or with a picker already pending, the call is answered
                // immediately with null and no dialog opens.
                val act = activity
                if (act == null) { result.success(null); return }
                if (pendingPickerResult != null) { result.success(null); return }
                // The result is stored before the UI work is posted, so a second call that arrives
                // in the meantime is already rejected by the check above.
                pendingPickerResult = result
                act.runOnUiThread {
                    try {
                        Log.i(TAG, "showDevicePicker: opening chooser")
                        val fm = act.supportFragmentManager
                        val existing = fm.findFragmentByTag(PICKER_TAG) as? MediaRouteChooserDialogFragment
                        if (existing == null) {
                            val frag = ChooserFragment()
                            frag.setRouteSelector(routeSelector)
                            // When discovery is active, onRouteSelected answers with the route id
                            // and clears the field first, so this dismiss callback finds null and
                            // sends nothing more.
                            frag.onDismissCallback = {
                                pendingPickerResult?.success(null)
                                pendingPickerResult = null
                            }
                            frag.show(fm, PICKER_TAG)
                        }
                    } catch (t: Throwable) {
                        CastLog.warn("showDevicePicker failed: ", t.message, TAG)
                        pendingPickerResult?.success(null)
                        pendingPickerResult = null
                    }
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Replays state in a fixed order: queued events first, then the last connection event, then
     * the last playback event, so the listener ends on the current connection and playback state.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventsSink = events
        if (pendingEvents.isNotEmpty()) {
            pendingEvents.forEach { eventsSink?.success(it) }
            pendingEvents.clear()
        }
        lastConnectionEvent?.let { eventsSink?.success(it) }
        lastPlaybackEvent?.let { eventsSink?.success(it) }
    }
    override fun onCancel(arguments: Any?) { eventsSink = null }

    /**
     * The activity is kept only when it is a FragmentActivity, because the picker needs a support
     * fragment manager; otherwise it stays null and showDevicePicker answers null.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) { activity = binding.activity as? FragmentActivity; Log.i(TAG, "onAttachedToActivity: $activity") }
    override fun onDetachedFromActivityForConfigChanges() { activity = null }
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) { activity = binding.activity as? FragmentActivity }
    override fun onDetachedFromActivity() { activity = null }

    // ——— Session & media callbacks ———
    private val sessionListener = object : SessionManagerListener<CastSession> {
        override fun onSessionStarting(session: CastSession) {
            emitConnection("connecting", session.castDevice?.friendlyName)
        }
        override fun onSessionStarted(session: CastSession, sessionId: String) {
            emitConnection("connected", session.castDevice?.friendlyName)
            attachMediaCallback()
        }
        override fun onSessionStartFailed(session: CastSession, error: Int) {
            emitConnection("disconnected")
        }
        override fun onSessionEnding(session: CastSession) { /* no-op */ }
        override fun onSessionEnded(session: CastSession, error: Int) {
            emitConnection("disconnected")
            detachMediaCallback()
        }
        override fun onSessionResuming(session: CastSession, sessionId: String) {
            emitConnection("connecting", session.castDevice?.friendlyName)
        }
        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
            emitConnection("connected", session.castDevice?.friendlyName)
            attachMediaCallback()
        }
        override fun onSessionResumeFailed(session: CastSession, error: Int) {
            emitConnection("disconnected")
        }
        override fun onSessionSuspended(session: CastSession, reason: Int) { /* no-op */ }
    }

    /**
     * Does nothing without a connected client. The client is remembered in mediaClient so that
     * detach can unregister from it after the session is gone.
     */
    private fun attachMediaCallback() {
        val client = currentClient() ?: return
        mediaClient = client
        // registra il callback una sola volta
        if (mediaCallback == null) {
            mediaCallback = object : RemoteMediaClient.Callback() {
                // Status, metadata and queue changes all funnel into the same rate-limited,
                // coalesced playback emit.
                override fun onStatusUpdated() { emitPlaybackFromClient() }
                override fun onMetadataUpdated() { emitPlaybackFromClient() }
                override fun onQueueStatusUpdated() { emitPlaybackFromClient() }
                override fun onPreloadStatusUpdated() {}
                override fun onSendingRemoteMediaRequest() {}
            }
            client.registerCallback(mediaCallback!!)
        }
        // progress listener: usa la sola istanza valida
        if (progressListener == null) {
            // Progress ticks carry their own position and duration, which buildPlaybackEvent
            // prefers over the status values.
            progressListener = RemoteMediaClient.ProgressListener { progress, duration ->
                Log.i(TAG, "progressListener tick pos=$progress dur=$duration")
                emitPlaybackFromClient(progress, duration)
            }
        }
        // The 1000 ms argument is the update interval for progress ticks.
        try { progressListener?.let { client.addProgressListener(it, 1000) } } catch (t: Throwable) { CastLog.warn("addProgressListener failed: ", t.message, TAG) }
        // Prima emissione immediata
        emitPlaybackFromClient()
    }

    /**
     * Besides unregistering, this wipes the position, duration, media and anti-flood caches, so
     * the next session neither resumes old media nor has its first events suppressed. A dispatch
     * that is still queued is cancelled so that no stale playback map reaches Dart after
     * disconnect.
     */
    private fun detachMediaCallback() {
        val client = mediaClient
        mediaClient = null
        try { mediaCallback?.let { cb -> client?.unregisterCallback(cb) } } catch (_: Throwable) {}
        mediaCallback = null
        try { progressListener?.let { client?.removeProgressListener(it) } } catch (_: Throwable) {}
        progressListener = null
        lastKnownPositionMs = 0
        lastKnownDurationMs = 0
        lastMediaInfo = null
        lastIsLive = false
        // reset anti-flood state
        lastEmitState = null
        lastEmitPosMs = -1
        lastEmitDurMs = -1
        lastEmitRealtimeMs = 0L
        // svuota eventuale dispatch pending
        playbackHandler.removeCallbacks(playbackDispatchRunnable)
        playbackDispatchPosted = false
        pendingPlaybackEvent = null
    }

    /**
     * Returns a client only for a session that is connected, not one that is connecting, and turns
     * any exception into null.
     */
    private fun currentClient(): RemoteMediaClient? = try {
        sessionManager?.currentCastSession?.takeIf { it.isConnected }?.remoteMediaClient
    } catch (_: Throwable) { null }

    // ——— Helpers emit ———
    private fun emitDevices(devs: List<Map<String, Any?>>) {
        devicesSink?.success(devs)
    }

    /**
     * Sends the full list each time rather than a diff. A route without a name is shown as "Cast
     * device".
     */
    private fun emitDevicesSnapshot() {
        val list = routes.values.map { r -> mapOf("id" to r.id, "name" to (r.name?.toString() ?: "Cast device")) }
        devicesSink?.success(list)
    }

    /**
     * The device name falls back to the current session's device when none is passed. A
     * disconnected event with no name gets an empty deviceName, so Dart can clear its label.
     */
    private fun emitConnection(state: String, deviceName: String? = null) {
        val name = deviceName
            ?: try { sessionManager?.currentCastSession?.castDevice?.friendlyName } catch (_: Throwable) { null }
        val payload = mutableMapOf<String, Any?>(
            "type" to "connection",
            "state" to state
        )
        if (!name.isNullOrEmpty()) payload["deviceName"] = name else if (state == "disconnected") payload["deviceName"] = ""
        // Mantieni l'ultimo evento (copia)
        lastConnectionEvent = payload.toMap()
        // Accoda se sink non pronto
        val sink = eventsSink
        // The stored copy and the queued copy are taken before sending, so later changes to
        // payload affect neither.
        if (sink == null) { pendingEvents.add(payload.toMap()) } else sink.success(payload)
    }

    /**
     * Load errors are queued like connection events, but they are not kept for replay in onListen.
     */
    private fun emitLoadError(code: Int, domain: String, desc: String) {
        val m = mapOf(
            "type" to "loadError",
            "code" to code,
            "domain" to domain,
            "desc" to desc
        )
        val sink = eventsSink
        if (sink == null) { pendingEvents.add(m) } else sink.success(m)
    }

    /**
     * Emits only when buildPlaybackEvent returns a map; a suppressed or clientless update posts
     * nothing.
     */
    private fun emitPlaybackFromClient(positionOverrideMs: Long? = null, durationOverrideMs: Long? = null) {
        val ev = buildPlaybackEvent(positionOverrideMs, durationOverrideMs, allowSkip = true)
        if (ev != null) {
            // Accoda l'evento più recente e posta un dispatch se non già programmato
            pendingPlaybackEvent = ev
            if (!playbackDispatchPosted) {
                playbackDispatchPosted = true
                playbackHandler.post(playbackDispatchRunnable)
            }
        }
    }

    /**
     * Builds a playback map from the live client, filling gaps from the cache. With allowSkip it
     * returns null for updates that are too close to the last emitted one. Whenever it returns a
     * map it also records that map as the last emitted, including snapshot calls made with
     * allowSkip = false.
     */
    private fun buildPlaybackEvent(
        positionOverrideMs: Long? = null,
        durationOverrideMs: Long? = null,
        allowSkip: Boolean = true
    ): Map<String, Any>? {
        val client = currentClient() ?: return null
        val st = client.mediaStatus
        val mi = client.mediaInfo
        // Any other player state, including an unknown one or a missing status, is reported as
        // "idle".
        val state = when (st?.playerState) {
            MediaStatus.PLAYER_STATE_PLAYING -> "playing"
            MediaStatus.PLAYER_STATE_PAUSED -> "paused"
            MediaStatus.PLAYER_STATE_BUFFERING -> "buffering"
            else -> "idle"
        }
        val idleReason = st?.idleReason ?: MediaStatus.IDLE_REASON_NONE
        // This check runs before the skip rules, so a receiver stuck in the error idle state
        // raises a loadError on every call, even one whose playback event is then suppressed.
        if (state == "idle" && idleReason == MediaStatus.IDLE_REASON_ERROR) {
            emitLoadError(-1, "CAF", "idleReason=error")
        }
        // Position is taken from the first non-negative value among the progress override, the
        // status stream position and the cache.
        val pos = positionOverrideMs?.takeIf { it >= 0L }
            ?: st?.streamPosition?.takeIf { it >= 0L }
            ?: lastKnownPositionMs.coerceAtLeast(0L)
        val streamDurationMs = mi?.streamDuration ?: 0L
        // Duration is taken from the first positive value among the override, the media's stream
        // duration and the cache. If none is positive, the raw override or the stream duration is
        // used and clamped to 0. Example: override 0, streamDuration 0 and cache 120000 give
        // 120000.
        val detectedDur = durationOverrideMs?.takeIf { it > 0L } ?: (if (streamDurationMs > 0L) streamDurationMs else (if (lastKnownDurationMs > 0L) lastKnownDurationMs else (durationOverrideMs ?: streamDurationMs)))
        val dur = detectedDur.coerceAtLeast(0L)
        // A status position of 0 does not overwrite the cache unless it came from a progress tick.
        // The resume point therefore survives a status that momentarily reports 0.
        if (pos > 0 || positionOverrideMs != null) lastKnownPositionMs = pos
        if (dur > 0) lastKnownDurationMs = dur
        // A stream is reported live only if it is marked live and no positive duration is known.
        val isLiveSnapshot = (mi?.streamType == MediaInfo.STREAM_TYPE_LIVE) && (dur <= 0)

        val now = SystemClock.elapsedRealtime()
        // Example: "playing" at 10000 ms, then "playing" at 10300 ms 500 ms later with the same
        // duration, is dropped by the 400 ms / 800 ms rule. While the duration stays 0,
        // lastEmitDurMs never becomes 0, sameDur is always false and none of these rules apply.
        if (allowSkip) {
            val sameState = (state == lastEmitState)
            val sameDur = (dur == lastEmitDurMs)
            val posDelta = abs(pos - lastEmitPosMs)
            val dtMs = now - lastEmitRealtimeMs

            // Suppress if no meaningful change within window (<5s) and duration unchanged
            if (state == "idle" && pos == 0L && sameState && sameDur) return null
            if (sameState && sameDur && posDelta == 0L && dtMs < 5_000) return null
            if (sameState && sameDur && posDelta < 400 && dtMs < 800) return null
            // This rule does not require sameState, so a switch to paused at an unchanged position
            // within 3 s of the last event is also dropped.
            if (state == "paused" && sameDur && posDelta == 0L && dtMs < 3_000) return null
            if (sameState && sameDur && posDelta < 1500 && dtMs < 400) return null
        }

        val out = mutableMapOf<String, Any>(
            "type" to "playback",
            "state" to state,
            "positionMs" to pos,
            "isLive" to isLiveSnapshot
        )
        // durationMs is left out rather than sent as 0 when no duration is known.
        if (dur > 0L) out["durationMs"] = dur

        mi?.metadata?.getString(MediaMetadata.KEY_TITLE)?.let { if (it.isNotEmpty()) out["title"] = it }
        mi?.contentId?.let { if (it.isNotEmpty()) out["contentId"] = it }

        Log.v(TAG, "emitPlayback: state=$state pos=${pos}ms dur=${dur}ms isLive=$isLiveSnapshot")
        // Conserva una copia dell'ultimo evento
        lastPlaybackEvent = out.toMap()
        lastEmitState = state
        lastEmitPosMs = pos
        // Only a positive duration is recorded, so a zero-duration event does not reset the
        // comparison base.
        if (dur > 0) lastEmitDurMs = dur
        lastEmitRealtimeMs = now
        return out
    }

    // ——— Discovery ———
    private fun startDiscoveryInternal() {
        // Returns early when discovery is already running. Otherwise the cached routes are cleared
        // and an empty list is sent first, so Dart drops devices from an earlier scan.
        if (routerCallback != null) return
        // Apri subito con uno snapshot vuoto
        routes.clear(); emitDevicesSnapshot()
        Log.i(TAG, "startDiscoveryInternal")
        val callback = object : MediaRouter.Callback() {
            override fun onRouteAdded(router: MediaRouter, route: MediaRouter.RouteInfo) {
                Log.i(TAG, "route added: ${route.name} / ${route.id}")
                // Routes that do not match the Cast selector are ignored, both when they appear
                // and when they change.
                if (route.matchesSelector(routeSelector)) { routes[route.id] = route; emitDevicesSnapshot() }
            }
            override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo) {
                if (route.matchesSelector(routeSelector)) { routes[route.id] = route; emitDevicesSnapshot() }
            }
            override fun onRouteRemoved(router: MediaRouter, route: MediaRouter.RouteInfo) {
                val removed = routes.remove(route.id)
                if (removed != null) emitDevicesSnapshot()
            }
            // Closes the chooser dialog, if one is open, and completes a pending showDevicePicker
            // call with the selected route id.
            override fun onRouteSelected(router: MediaRouter, route: MediaRouter.RouteInfo) {
                if (route.matchesSelector(routeSelector)) {
                    Log.i(TAG, "route selected: ${route.name} / ${route.id}")
                    try {
                        (activity?.supportFragmentManager?.findFragmentByTag(PICKER_TAG) as? MediaRouteChooserDialogFragment)?.dialog?.dismiss()
                    } catch (_: Throwable) {}
                    pendingPickerResult?.success(route.id); pendingPickerResult = null
                }
            }
        }
        routerCallback = callback
        // The discovery flag asks the router to actively scan for the routes, not just to report
        // ones it already knows.
        try { mediaRouter?.addCallback(routeSelector, callback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY) } catch (t: Throwable) { CastLog.warn("addCallback failed: ", t.message, TAG) }
    }

    /**
     * The route cache is kept, so connect by id or name still works after discovery stops; the
     * next start clears it.
     */
    private fun stopDiscoveryInternal() {
        routerCallback?.let { try { mediaRouter?.removeCallback(it) } catch (_: Throwable) {} }
        routerCallback = null
    }

    /**
     * Looks for an exact id first, then for the first route whose display name equals the string.
     * A connecting event is sent right after selectRoute, and session listener events follow as
     * the session starts.
     */
    private fun connectByIdOrName(idOrName: String) {
        // Cerca prima per id, poi per nome
        val byId = routes[idOrName]
        if (byId != null) {
            try { mediaRouter?.selectRoute(byId); emitConnection("connecting", byId.name?.toString()) } catch (t: Throwable) { CastLog.warn("selectRoute failed: ", t.message, TAG) }
            return
        }
        val byName = routes.values.firstOrNull { it.name?.toString() == idOrName }
        if (byName != null) {
            try { mediaRouter?.selectRoute(byName); emitConnection("connecting", byName.name?.toString()) } catch (t: Throwable) { CastLog.warn("selectRoute failed: ", t.message, TAG) }
            return
        }
        CastLog.warn("route not found: ", idOrName, TAG)
    }

    // ——— Snapshot ———
    private fun snapshotPayload(): Map<String, Any>? {
        val out = mutableMapOf<String, Any>()
        val session = sessionManager?.currentCastSession
        val castState = castContext?.castState

        // Connection snapshot (usa lo stato dinamico reale)
        val conn: MutableMap<String, Any?>? = when {
            session?.isConnected == true || session?.isConnecting == true -> {
                buildConnectionEvent(session)
            }
            castState == CastState.CONNECTED -> {
                mutableMapOf<String, Any?>(
                    "type" to "connection",
                    "state" to "connected"
                ).apply {
                    // When the cast state reports connected but the session does not, the name
                    // from the last connection event is preferred over the session's device name.
                    val nameFromLast = (lastConnectionEvent?.get("deviceName") as? String)?.takeIf { it.isNotEmpty() }
                    val name = nameFromLast ?: session?.castDevice?.friendlyName
                    if (!name.isNullOrEmpty()) put("deviceName", name)
                }
            }
            castState == CastState.CONNECTING -> {
                mutableMapOf<String, Any?>(
                    "type" to "connection",
                    "state" to "connecting"
                ).apply {
                    val nameFromLast = (lastConnectionEvent?.get("deviceName") as? String)?.takeIf { it.isNotEmpty() }
                    if (!nameFromLast.isNullOrEmpty()) put("deviceName", nameFromLast)
                }
            }
            else -> {
                // Reporting disconnected drops the cached playback event, so a later onListen does
                // not replay playback from an ended session.
                lastPlaybackEvent = null
                mutableMapOf<String, Any?>(
                    "type" to "connection",
                    "state" to "disconnected",
                    "deviceName" to ""
                )
            }
        }
        if (conn != null) { out["connection"] = conn; lastConnectionEvent = conn.toMap() }

        // Playback snapshot dallo stato remoto (solo se veramente connesso)
        if (session?.isConnected == true) {
            // allowSkip = false forces a map even when nothing changed, but the call still updates
            // lastEmit*, which can suppress the next regular event.
            val pb = buildPlaybackEvent(allowSkip = false)
            if (pb != null) {
                val pbMap = pb.toMap()
                out["playback"] = pbMap
                lastPlaybackEvent = pbMap
            }
        } else {
            // Se disconnesso, azzera l'ultimo evento playback
            if (conn?.get("state") == "disconnected") {
                lastPlaybackEvent = null
            }
        }

        return if (out.isEmpty()) null else out
    }

    /**
     * Returns null unless the session is connected or connecting; connected takes priority when
     * both are true.
     */
    private fun buildConnectionEvent(session: CastSession?): MutableMap<String, Any?>? {
        if (session == null) return null
        val connected = session.isConnected
        val connecting = session.isConnecting
        if (!connected && !connecting) return null
        val state = if (connected) "connected" else "connecting"
        val device = session.castDevice?.friendlyName
        val map = mutableMapOf<String, Any?>("type" to "connection", "state" to state)
        if (!device.isNullOrEmpty()) map["deviceName"] = device
        return map
    }

    // ——— Media controls ———
    private fun load(url: String, title: String, imageUrl: String?, contentType: String, startAt: Double, isLive: Boolean) {
        val client = currentClient() ?: return
        lastKnownPositionMs = 0
        if (!isLive) lastKnownDurationMs = 0
        val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC).apply {
            if (title.isNotEmpty()) putString(MediaMetadata.KEY_TITLE, title)
            // The image is added with a 0×0 size, leaving the size unspecified.
            if (!imageUrl.isNullOrBlank()) addImage(WebImage(Uri.parse(imageUrl), 0, 0))
        }
        val info = MediaInfo.Builder(url)
            .setContentType(contentType)
            .setStreamType(if (isLive) MediaInfo.STREAM_TYPE_LIVE else MediaInfo.STREAM_TYPE_BUFFERED)
            .setMetadata(metadata)
            .build()
        lastMediaInfo = info
        lastIsLive = isLive
        val req = MediaLoadRequestData.Builder()
            .setMediaInfo(info)
            .setAutoplay(true)
            .apply { if (!isLive && startAt > 0.05) setCurrentTime((startAt * 1000).toLong()) }
            .build()
        // A playback snapshot is emitted before the result is checked, so Dart sees the receiver's
        // state even when the load failed.
        client.load(req).setResultCallback { result: RemoteMediaClient.MediaChannelResult ->
            // Aggiorna subito uno snapshot playback verso l'UI
            emitPlaybackFromClient()
            val status = result.status
            if (status == null) {
                emitLoadError(-1, "CAF", "load: null status")
            } else if (!status.isSuccess) {
                val code = status.statusCode
                emitLoadError(code, "CAF", "load failed status=$code")
            }
        }
    }

    /**
     * The checks are case-insensitive and use substring matches, so a URL with m3u8 only in its
     * query is still treated as HLS. Anything that is neither HLS nor DASH, including an .mp4 URL,
     * falls back to video/mp4.
     */
    private fun inferContentType(url: String): String {
        val l = url.lowercase()
        return when {
            l.endsWith(".m3u8") || l.contains("m3u8") -> "application/vnd.apple.mpegurl"
            l.endsWith(".mpd") || l.contains("manifest.mpd") -> "application/dash+xml"
            l.endsWith(".mp4") -> "video/mp4"
            else -> "video/mp4"
        }
    }

    // ——— Chooser ———
    class ChooserFragment : MediaRouteChooserDialogFragment() {
        var onDismissCallback: (() -> Unit)? = null
        override fun onDismiss(dialog: DialogInterface) {
            super.onDismiss(dialog)
            Log.i(TAG, "chooser dismissed")
            onDismissCallback?.invoke()
        }
    }
}
