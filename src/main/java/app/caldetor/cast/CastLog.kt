package app.caldetor.cast

import android.util.Log

/** Logging helper of the Cast plug-in. */
object CastLog {
    /** Writes [message] followed by [detail] to Android's log as a warning under [tag]. */
    @JvmStatic
    fun warn(message: String, detail: String?, tag: String) {
        // A null detail adds nothing, so only the message is logged.
        Log.w(tag, message + (detail ?: ""))
    }
}
