// Stand-in for the Flutter embedding's ActivityAware and ActivityPluginBinding: the host activity handed to a plug-in.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

/**
 * An interface with more members in Flutter.
 */
class ActivityPluginBinding(val activity: Activity)
