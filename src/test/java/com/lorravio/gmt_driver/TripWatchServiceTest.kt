/*
 * Tests the channel and TripWatchService together against a local HttpServer bound to a free port.
 * The server records each request in received as one line of method, URI, apikey, Authorization
 * and body. It answers from replies by path, and any path not listed gets 201 with no body. Each
 * test goes online through the "start" call and builds the service from the queued intent. It then
 * idles the main looper until the worker's effects show in notification 410, the offer
 * notification 411, the ringtone players or the vibrator.
 */
package com.lorravio.gmt_driver

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Looper
import android.os.Vibrator
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Drives the app as Android and its Dart UI would, against a backend served inside the test. */
@RunWith(RobolectricTestRunner::class)
class TripWatchServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Written on the server's thread and read on the test thread, hence a copy-on-write list.
   */
  private val received = CopyOnWriteArrayList<String>()
  /**
   * Keyed by path only, so "/rest/v1/trips?select=…" is answered from "/rest/v1/trips".
   */
  private val replies = HashMap<String, Pair<Int, String>>()
  /**
   * Holds every player created, so its size counts how many times ringing began.
   */
  private val players = ArrayList<ShadowMediaPlayer>()
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  private lateinit var activity: MainActivity
  private var service: ServiceController<TripWatchService>? = null
  /**
   * These getters fetch the shadows afresh on each use.
   */
  private val notices get() = shadowOf(app.getSystemService(NotificationManager::class.java))
  private val locations get() = shadowOf(app.getSystemService(LocationManager::class.java))
  private val vibrating get() = shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating

  @Before
  fun setUp() {
    // An empty trip list means no offer until a test calls offered or sets another reply.
    replies["/rest/v1/trips"] = 200 to "[]"
    server.createContext("/") { exchange ->
      val headers = exchange.requestHeaders
      received +=
        "${exchange.requestMethod} ${exchange.requestURI} ${headers.getFirst("apikey")} " +
        "${headers.getFirst("Authorization")} ${exchange.requestBody.readBytes().decodeToString()}"
      val (code, text) = replies[exchange.requestURI.path] ?: (201 to "")
      // A length of -1 tells HttpServer that no body follows, while "[]" gives a length of 2.
      exchange.sendResponseHeaders(code, if (text.isEmpty()) -1 else text.length.toLong())
      exchange.responseBody.use { it.write(text.toByteArray()) }
    }
    server.start()
    Device.prepare(app)
    // Registered before any service is built, so each player the service creates lands in players.
    ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow -> players += shadow }
    // setup runs onCreate, which registers the channel handler that call reaches.
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  }

  @After
  fun tearDown() {
    // This is null when a test never went online.
    service?.destroy()
    server.stop(0)
  }

  private var reply: Any? = null

  /** Sends a channel call as the Dart UI does; the reply, "none" until it comes. */
  private fun call(method: String, arguments: Any? = null): Any? {
    // "none" stays in place when the handler has not replied by the time invoke returns, as with
    // "stop".
    reply = "none"
    activity.flutterEngine.dartExecutor.binaryMessenger.invoke("gmt_driver/trip_watch", method, arguments) {
      reply = it
    }
    return reply
  }

  private fun goOnline(
    token: String = "T",
    fixAge: Long? = null,
    permission: String = Manifest.permission.ACCESS_FINE_LOCATION,
  ): TripWatchService {
    shadowOf(app).grantPermissions(permission)
    // Without fixAge, no last known location is set.
    if (fixAge != null) {
      val fix = Location("gps").apply { latitude = 9.03; longitude = 38.74; time = System.currentTimeMillis() - fixAge }
      locations.setLastKnownLocation("gps", fix)
    }
    // Runs create and then onStartCommand with flags 0 and start id 1, as Android would after
    // startForegroundService.
    service = Robolectric.buildService(TripWatchService::class.java, start(token)).create().startCommand(0, 1)
    return service!!.get()
  }

  private fun start(token: String = "T"): Intent {
    call("start", mapOf("url" to "http://127.0.0.1:${server.address.port}", "key" to "K", "token" to token, "driver" to "D"))
    // Pops the intent that startForegroundService recorded during the "start" call.
    return shadowOf(app).nextStartedService
  }

  /** Idles the main looper until the check holds, then once more for what the worker posted. */
  private fun await(check: () -> Boolean) {
    // Gives up after 10 s. Each round sleeps 20 ms so the worker and the server thread can run,
    // then runs what they posted to the main looper.
    val end = System.currentTimeMillis() + 10_000
    while (!check()) {
      assertTrue("timed out", System.currentTimeMillis() < end)
      Thread.sleep(20)
      shadowOf(Looper.getMainLooper()).idle()
    }
    // The extra idle runs whatever the worker posted in the step that made the check true.
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun text(id: Int) = notices.getNotification(id)?.extras?.getString("android.text")

  private fun title(id: Int) = notices.getNotification(id)?.extras?.getString("android.title")

  private fun ringing() = players.lastOrNull()?.state == ShadowMediaPlayer.State.STARTED

  private fun offered(secondsAgo: Long) {
    // Formats in UTC with a literal +00:00 suffix, e.g. offered(5) stamps the offer five seconds
    // before now.
    val time = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    replies["/rest/v1/trips"] = 200 to """[{"id":"T1","status":"offered","updated_at":"${time.format(Date(System.currentTimeMillis() - secondsAgo * 1_000))}"}]"""
  }

  @Test
  fun launcherOpensMainActivityUnderItsThemesWithTheChannel() {
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
    val info = app.packageManager.resolveActivity(launcher, 0)!!.activityInfo
    assertEquals(MainActivity::class.java.name, info.name)
    assertEquals(R.style.LaunchTheme, info.theme)
    assertEquals(R.style.NormalTheme, activity.themeResId)
    // Before any start the instance is null: isOnline is false, stop replies null at once, and an
    // unknown method gets notImplemented.
    assertEquals(false, call("isOnline"))
    assertNull(call("stop"))
    assertEquals("notImplemented", call("reboot"))
  }

  @Test
  fun startGoesOnlineOnceWithGpsAndNetwork() {
    val service = goOnline()
    assertEquals(410, shadowOf(service).lastForegroundNotificationId)
    assertEquals("GMT Driver · Online", title(410))
    assertEquals(true, call("isOnline"))
    // A second start, with id 2, must neither poll again nor add listeners; the sleep gives the
    // worker time to show any extra request.
    service.onStartCommand(start(), 0, 2)
    Thread.sleep(500)
    assertEquals(1, received.count { it.startsWith("GET /rest/v1/trips") })
    assertEquals(1, locations.getLocationUpdateListeners("gps").size)
    assertEquals(1, locations.getLocationUpdateListeners("network").size)
  }

  @Test
  fun coarsePermissionListensToTheNetworkOnly() {
    goOnline(permission = Manifest.permission.ACCESS_COARSE_LOCATION)
    assertEquals(0, locations.getLocationUpdateListeners("gps").size)
    assertEquals(1, locations.getLocationUpdateListeners("network").size)
  }

  @Test
  fun startWithoutTokenStopsTheService() {
    assertTrue(shadowOf(goOnline(token = "")).isStoppedBySelf)
  }

  @Test
  fun pollUploadsAFreshFixForAnAvailableDriver() {
    val service = goOnline(fixAge = 1_000)
    // Waits until notification 410 holds a different object from the one startForeground showed.
    await { notices.getNotification(410) !== shadowOf(service).lastForegroundNotification }
    assertTrue(
      received[0].startsWith(
        "GET /rest/v1/trips?select=id,status,updated_at&driver_id=eq.D&status=in.(offered,accepted,arriving,in_progress)&order=created_at.desc&limit=1 K Bearer T",
      ),
    )
    // The one-second-old fix is uploaded right after the poll.
    assertTrue(received[1], received[1].startsWith("POST /rest/v1/driver_locations?on_conflict=driver_id K Bearer T"))
    assertTrue(received[1], received[1].contains(""""driver_id":"D","latitude":9.03,"longitude":38.74,"available":true,"updated_at""""))
    assertEquals("GPS active · listening for ride offers", text(410))
  }

  @Test
  fun pollWithAStaleCachedFixWaitsForGps() {
    // A 70-second-old fix is not uploaded, so only the poll reaches the server.
    goOnline(fixAge = 70_000)
    await { text(410) == "Waiting for GPS · open app if location is off" }
    assertEquals(1, received.size)
  }

  @Test
  fun offeredTripRingsUntilItLeavesOffered() {
    offered(secondsAgo = 5)
    goOnline()
    await { title(411) == "New GMT ride offer" }
    assertTrue(ringing() && vibrating)
    // Once the poll sees the trip accepted, the offer notification, ringtone and vibration must
    // end.
    replies["/rest/v1/trips"] = 200 to """[{"id":"T1","status":"accepted"}]"""
    await { notices.getNotification(411) == null }
    assertFalse(ringing() || vibrating)
    // A single player across the whole offer shows that later polls did not restart the ringtone.
    assertEquals(1, players.size)
  }

  @Test
  fun expiredOfferIsDeclinedAndClearedOn409() {
    offered(secondsAgo = 61)
    // The backend answers the decline with 409, and the offer is still cleared.
    replies["/functions/v1/driver-response"] = 409 to """{"error":"settled"}"""
    goOnline(fixAge = 1_000)
    call("syncOffer", mapOf("id" to "T1"))
    await { notices.getNotification(411) == null }
    assertTrue(received[1], received[1].startsWith("""POST /functions/v1/driver-response K Bearer T {"trip_id":"T1","accept":false}"""))
    // There are exactly two requests: the poll and the decline.
    assertEquals(2, received.size)
    assertFalse(ringing())
  }

  @Test
  fun failingPollAsksToReconnect() {
    replies["/rest/v1/trips"] = 500 to "down"
    goOnline()
    // The offer rung here must stop once the failing poll switches 410 to Reconnect needed.
    call("syncOffer", mapOf("id" to "T1"))
    await { title(410) == "GMT Driver · Reconnect needed" }
    assertFalse(ringing() || vibrating)
  }

  @Test
  fun silencedOfferStaysQuiet() {
    goOnline()
    call("syncOffer", mapOf("id" to "T1"))
    call("silence", mapOf("id" to "T1"))
    assertFalse(ringing() || vibrating)
    // Syncing the silenced id again creates no new player.
    call("syncOffer", mapOf("id" to "T1"))
    assertEquals(1, players.size)
  }

  @Test
  fun syncOfferRingsOnceAndClears() {
    goOnline()
    call("syncOffer", mapOf("id" to "T1"))
    // A repeated id neither restarts the ringtone nor adds a player.
    call("syncOffer", mapOf("id" to "T1"))
    assertEquals("New GMT ride offer", title(411))
    assertTrue(ringing() && vibrating)
    assertEquals(1, players.size)
    // A null id clears the offer notification and stops sound and vibration.
    call("syncOffer", mapOf("id" to null))
    assertNull(notices.getNotification(411))
    assertFalse(ringing() || vibrating)
    val ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
    // The ringtone source now fails to load, so the player for T2 ends in END.
    ShadowMediaPlayer.addException(DataSource.toDataSource(app, ringtone), IOException())
    call("syncOffer", mapOf("id" to "T2"))
    assertEquals(ShadowMediaPlayer.State.END, players.last().state)
  }

  @Test
  fun stopMarksTheDriverUnavailableThenReplies() {
    val service = goOnline()
    // stop replies only after the offline PATCH, so the reply is still "none" when invoke returns.
    assertEquals("none", call("stop"))
    await { reply == null }
    assertTrue(received.last().startsWith("""PATCH /rest/v1/driver_locations?driver_id=eq.D K Bearer T {"available":false,"updated_at""""))
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun notificationsOpenMainActivity() {
    goOnline()
    call("syncOffer", mapOf("id" to "T1"))
    for (id in listOf(410, 411)) {
      // Both the status and the offer notification must reopen the app's activity without stacking
      // a new copy.
      val open = shadowOf(notices.getNotification(id).contentIntent).savedIntent
      assertEquals(MainActivity::class.java.name, open.component!!.className)
      assertTrue(open.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0)
    }
  }

  @Test
  fun destroyReleasesListenersOfferAndWorker() {
    val service = goOnline()
    call("syncOffer", mapOf("id" to "T1"))
    this.service!!.destroy()
    assertEquals(0, locations.getLocationUpdateListeners("gps").size)
    assertNull(notices.getNotification(411))
    // worker is private, so reflection reads it to check that destroy shut it down.
    val worker = TripWatchService::class.java.getDeclaredField("worker").apply { isAccessible = true }
    assertTrue((worker.get(service) as ExecutorService).isShutdown)
  }
}
