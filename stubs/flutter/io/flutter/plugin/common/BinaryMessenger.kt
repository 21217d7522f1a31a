// Stand-in for the Flutter embedding's BinaryMessenger (no registry serves Flutter): with no Dart
// side, channels register their handlers here under their names, and the engine's side reaches them in process.
package io.flutter.plugin.common

/**
 * Flutter's BinaryMessenger is an interface that passes bytes.
 */
class BinaryMessenger {
    val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val streamHandlers = HashMap<String, EventChannel.StreamHandler>()
}
