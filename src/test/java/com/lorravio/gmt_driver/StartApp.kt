/*
 * Runs the app live against a backend at a configurable URL. It sends "start" and builds the
 * service from the intent that call queued. For a set time it then idles the looper and prints the
 * offer and status notifications, ringing and vibration whenever that line changes. Finally it
 * sends the remaining four calls and idles until all five have replied.
 */
package com.lorravio.gmt_driver

import android.Manifest
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Vibrator
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The start example (README): the app under Robolectric, its host here, against a running backend.
 * It plays the user, the device and the Dart UI, and prints what the driver would see and hear.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    // A JVM system property overrides each default, e.g. -Dseconds=30 shortens the run to 30 s.
    fun arg(name: String, default: String) = System.getProperty(name) ?: default
    Device.prepare(app)
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    // The fix is stamped now, so it is not stale when the service reads the last known gps
    // location.
    val fix = Location("gps").apply { latitude = 9.03; longitude = 38.74; time = System.currentTimeMillis() }
    shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation("gps", fix)
    var player: ShadowMediaPlayer? = null
    // Keeps the most recently created player, whose STARTED state means the ringtone is playing.
    ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
    val dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor.binaryMessenger
    var replies = 0
    fun send(method: String, arguments: Any? = null) =
      dart.invoke("gmt_driver/trip_watch", method, arguments) {
        println("$method -> $it")
        replies++
      }
    val credentials = mapOf("url" to "http://127.0.0.1:54321", "key" to "stand-in-key", "token" to "driver-token", "driver" to "driver-1")
    send("start", credentials.mapValues { (name, default) -> arg(name, default) })
    // Robolectric records the start without running it, so the queued intent drives create and
    // onStartCommand here.
    val service = Robolectric.buildService(TripWatchService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
    val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
    var shown = ""
    val end = System.currentTimeMillis() + arg("seconds", "75").toLong() * 1_000
    fun idle() {
      // idleFor advances the main looper by 100 ms, and the sleep gives the worker and HTTP real
      // time to progress.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
      Thread.sleep(100)
    }
    while (System.currentTimeMillis() < end) {
      idle()
      val now =
        listOf(410, 411).joinToString(" | ") { id ->
          "$id: " + (notices.getNotification(id)?.extras?.run { "${get("android.title")} · ${get("android.text")}" } ?: "none")
        } + " | ringing: ${player?.state == ShadowMediaPlayer.State.STARTED} | vibrating: ${vibrator.isVibrating}"
      if (now != shown) println(now)
      shown = now
    }
    send("isOnline")
    send("silence", mapOf("id" to System.getProperty("offer")))
    send("syncOffer", mapOf("id" to System.getProperty("offer")))
    send("stop")
    // Five calls were sent, and "stop" replies only after the service's offline PATCH, so this
    // loop waits for it.
    while (replies < 5) idle()
    service.destroy()
  }
}
