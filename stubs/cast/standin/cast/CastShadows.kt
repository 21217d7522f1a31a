// Robolectric shadows that stand in for Google Play services behind the Cast SDK's classes, and a
// Cast receiver whose state comes only from the requests it gets. Registered in robolectric.properties.
package standin.cast

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.CastStatusCodes
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.Session
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.cast.framework.media.RemoteMediaClient.MediaChannelResult
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.BasePendingResult
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(CastContext::class)
class ShadowCastContext {
    companion object {
        @JvmStatic @Implementation
        fun getSharedInstance(ctx: Context): CastContext = CastStandIn.context(ctx.applicationContext)
    }

    @Implementation
    fun getSessionManager(): SessionManager? = CastStandIn.sessionManager

    /**
     * Never gives NO_DEVICES_AVAILABLE, which CastContext reports when no device is found.
     */
    @Implementation
    fun getCastState(): Int {
        val s = CastStandIn.sessionManager?.currentCastSession
        return when {
            s?.isConnected == true -> CastState.CONNECTED
            s?.isConnecting == true -> CastState.CONNECTING
            else -> CastState.NOT_CONNECTED
        }
    }
}

@Implements(Session::class)
open class ShadowSession {
    var connected = false
    var connecting = false

    @Implementation
    fun isConnected() = connected

    @Implementation
    fun isConnecting() = connecting
}

@Implements(CastSession::class)
class ShadowCastSession : ShadowSession() {
    var device: CastDevice? = null
    var client: RemoteMediaClient? = null

    @Implementation
    fun getCastDevice() = device

    @Implementation
    fun getRemoteMediaClient() = client
}

/** The receiver: the position moves with the clock while playing, and every answer comes on the main looper. */
@Implements(RemoteMediaClient::class)
class ShadowRemoteMediaClient {
    private val main = Handler(Looper.getMainLooper())
    internal val callbacks = mutableListOf<RemoteMediaClient.Callback>()
    internal val progressListeners = mutableMapOf<RemoteMediaClient.ProgressListener, Long>()
    private var media: MediaInfo? = null
    private var state = MediaStatus.PLAYER_STATE_IDLE
    private var idleReason = MediaStatus.IDLE_REASON_NONE
    private var position = 0L
    private var positionAt = 0L

    private fun positionNow() =
        if (state == MediaStatus.PLAYER_STATE_PLAYING) position + SystemClock.uptimeMillis() - positionAt else position

    private fun change(newState: Int, newPosition: Long = positionNow(), reason: Int = MediaStatus.IDLE_REASON_NONE): PendingResult<MediaChannelResult> {
        position = newPosition
        positionAt = SystemClock.uptimeMillis()
        state = newState
        idleReason = reason
        main.post { callbacks.toList().forEach { it.onStatusUpdated() } }
        return Answer(CommonStatusCodes.SUCCESS)
    }

    @Implementation
    fun load(request: MediaLoadRequestData): PendingResult<MediaChannelResult> {
        media = request.mediaInfo
        val scheme = Uri.parse(media?.contentId ?: "").scheme
        // Fails a load only when the contentId scheme is not http or https, and answers within the
        // call; the SDK's client instead sends the request to the receiver, which decides.
        if (scheme != "http" && scheme != "https") {
            change(MediaStatus.PLAYER_STATE_IDLE, 0, MediaStatus.IDLE_REASON_ERROR)
            return Answer(CastStatusCodes.FAILED)
        }
        val playing = request.autoplay == true
        return change(if (playing) MediaStatus.PLAYER_STATE_PLAYING else MediaStatus.PLAYER_STATE_PAUSED, request.currentTime.coerceAtLeast(0))
    }

    @Implementation
    fun play() = change(MediaStatus.PLAYER_STATE_PLAYING)

    @Implementation
    fun pause() = change(MediaStatus.PLAYER_STATE_PAUSED)

    /**
     * Ignores the resume state in MediaSeekOptions and keeps the current player state, while the
     * SDK applies a requested resume state.
     */
    @Implementation
    fun seek(options: MediaSeekOptions) = change(state, options.position)

    @Implementation
    fun stop() = change(MediaStatus.PLAYER_STATE_IDLE, 0, MediaStatus.IDLE_REASON_CANCELED)

    @Implementation
    fun getMediaStatus(): MediaStatus? = media?.let {
        MediaStatus.Builder().setPlayerState(state).setIdleReason(idleReason).setStreamPosition(positionNow()).build()
    }

    @Implementation
    fun getMediaInfo() = media

    @Implementation
    fun registerCallback(callback: RemoteMediaClient.Callback) { callbacks += callback }

    @Implementation
    fun unregisterCallback(callback: RemoteMediaClient.Callback) { callbacks -= callback }

    @Implementation
    fun addProgressListener(listener: RemoteMediaClient.ProgressListener, periodMs: Long): Boolean {
        if (progressListeners.put(listener, periodMs) == null) tick(listener)
        return true
    }

    @Implementation
    fun removeProgressListener(listener: RemoteMediaClient.ProgressListener) { progressListeners.remove(listener) }

    private fun tick(listener: RemoteMediaClient.ProgressListener) {
        val period = progressListeners[listener] ?: return
        main.postDelayed({
            if (listener in progressListeners) {
                if (state == MediaStatus.PLAYER_STATE_PLAYING) listener.onProgressUpdated(positionNow(), media?.streamDuration ?: 0)
                tick(listener)
            }
        }, period)
    }

    /**
     * The result is set at construction, so result callbacks run without waiting; in the SDK, the
     * pending result completes only when the receiver answers.
     */
    private class Answer(code: Int) : BasePendingResult<MediaChannelResult>(Looper.getMainLooper()) {
        init { setResult(createFailedResult(Status(code))) }

        override fun createFailedResult(status: Status) = object : MediaChannelResult {
            override fun getStatus() = status
            override fun getMediaError() = null
            override fun getCustomData() = null
        }
    }
}
