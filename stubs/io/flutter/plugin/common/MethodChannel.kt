// Stand-in for the Flutter engine and the Dart side, which no reachable registry serves: not
// Flutter's embedding. The Dart side here only records each call that reaches it, in `received`.
package io.flutter.plugin.common

class MethodCall(val channel: String, val method: String, val arguments: Any?) {
    override fun toString() = "$channel: $method $arguments"
}

class BinaryMessenger {
    val received = mutableListOf<MethodCall>()
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun invokeMethod(method: String, arguments: Any?) {
        // Records the call synchronously, whereas Flutter's encodes it and sends it to Dart.
        messenger.received.add(MethodCall(name, method, arguments))
    }
}
