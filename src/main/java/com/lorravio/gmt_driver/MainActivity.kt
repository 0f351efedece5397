/*
 * Routes the Dart UI's calls on the gmt_driver/trip_watch channel to TripWatchService. "start"
 * copies four string arguments into the service intent and launches it. The other known methods
 * act on the running instance, which is read from TripWatchService.instance on each call; while it
 * is null they reply without acting, and "isOnline" replies false. Unknown methods get
 * notImplemented.
 */
package com.lorravio.gmt_driver

import android.content.Intent
import android.os.Build
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "gmt_driver/trip_watch")
      .setMethodCallHandler { call, result ->
        val service = TripWatchService.instance
        when (call.method) {
          "start" -> {
            val intent = Intent(this, TripWatchService::class.java)
            // An absent argument puts a null extra into the intent.
            for (name in listOf("url", "key", "token", "driver")) {
              intent.putExtra(name, call.argument<String>(name))
            }
            // From Android O on, a service started this way must go through
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent) else startService(intent)
            result.success(null)
          }
          // The reply waits until the service has sent its offline PATCH and stopped.
          "stop" ->
            if (service == null) result.success(null) else service.stopSafely { result.success(null) }
          "silence" -> {
            call.argument<String>("id")?.let { service?.silence(it) }
            result.success(null)
          }
          "syncOffer" -> {
            service?.syncOffer(call.argument<String>("id"))
            result.success(null)
          }
          "isOnline" -> result.success(service?.isOnline() == true)
          else -> result.notImplemented()
        }
      }
  }
}
