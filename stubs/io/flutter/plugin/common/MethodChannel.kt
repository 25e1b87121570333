/*
 * Stand-in for Flutter's MethodChannel: registers the platform's handler for one channel name.
 */
package io.flutter.plugin.common

/**
 * Registers, or on null removes, the platform's handler for one name in BinaryMessenger's shared
 * map. Unlike Flutter's MethodChannel, it has no codec and no invokeMethod, and calls arrive only
 * through BinaryMessenger.invokeMethod.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.methodHandlers.remove(name) else messenger.methodHandlers[name] = handler
    }
}
