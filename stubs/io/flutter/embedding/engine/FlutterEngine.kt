// Stand-in for the Flutter engine: only the Dart executor's messenger, which carries channel calls.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
  val dartExecutor = DartExecutor()

  class DartExecutor {
    val binaryMessenger = BinaryMessenger()
  }
}
