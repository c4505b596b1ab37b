// Stand-in for Flutter's platform channels (the Flutter engine is a host that can't be had here).
// Messages travel as objects with no codec; the Dart side is played by the start and the tests.
package io.flutter.plugin.common

/** Routes by channel name between the Android handlers and the Dart side. */
class BinaryMessenger {
    internal val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()
    private val listening = HashSet<String>()

    /** Every method that Android invokes on a channel, in order, as (channel, call). */
    val toDart = ArrayList<Pair<String, MethodCall>>()

    /** Dart calls [method] on [channel]; a channel with no handler answers notImplemented. */
    fun call(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = methodHandlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), result)
    }

    /** Dart listens to [channel]; what the stream sends reaches [sink]. A stream already listened to is cancelled first. */
    fun listen(channel: String, sink: EventChannel.EventSink) {
        val handler = streamHandlers[channel] ?: return
        if (!listening.add(channel)) handler.onCancel(null)
        handler.onListen(null, sink)
    }

    fun cancel(channel: String) {
        if (listening.remove(channel)) streamHandlers[channel]?.onCancel(null)
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.methodHandlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.toDart.add(name to MethodCall(method, arguments))
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, sink: EventSink?)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    }

    fun setStreamHandler(handler: StreamHandler) {
        messenger.streamHandlers[name] = handler
    }
}
