// Stand-in for the Flutter engine's method-channel API (MethodChannel, MethodCall, BinaryMessenger), which no
// registry serves. Calls travel as objects, not encoded bytes; the messenger's send() plays the Dart side.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any? = null) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) = messenger.setMessageHandler(name, handler)
}

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }

    /** The Dart side: hands [call] to the handler of [channel]; a channel with none answers notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
