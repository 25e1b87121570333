/*
 * Stand-in for Flutter's BinaryMessenger. The platform side registers its channel handlers here;
 * invokeMethod, listen and cancel play the Dart side: a method call on a channel answered through
 * its Result, and a subscription to an event channel. Values cross as they are, with no codec.
 */
package io.flutter.plugin.common

import java.util.concurrent.ConcurrentHashMap

class BinaryMessenger {
    internal val methodHandlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = ConcurrentHashMap<String, EventChannel.StreamHandler>()

    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = methodHandlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), result)
    }

    fun listen(channel: String, events: EventChannel.EventSink) {
        streamHandlers[channel]?.onListen(null, events)
    }

    fun cancel(channel: String) {
        streamHandlers[channel]?.onCancel(null)
    }
}
