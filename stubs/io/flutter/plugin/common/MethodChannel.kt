// Stand-in for Flutter's platform channels: MethodChannel, MethodCall and a BinaryMessenger whose
// invoke plays the Dart side, sending a method call on a channel and handing its reply back.
package io.flutter.plugin.common

class BinaryMessenger {
  internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

  /** Replies with the result, or "notImplemented" for a method that the handler doesn't know. */
  fun invoke(channel: String, method: String, arguments: Any?, reply: (Any?) -> Unit) {
    handlers.getValue(channel).onMethodCall(
      MethodCall(method, arguments),
      object : MethodChannel.Result {
        override fun success(result: Any?) = reply(result)

        override fun notImplemented() = reply("notImplemented")
      },
    )
  }
}

class MethodCall(val method: String, val arguments: Any?) {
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

  fun setMethodCallHandler(handler: MethodCallHandler) {
    messenger.handlers[name] = handler
  }
}
