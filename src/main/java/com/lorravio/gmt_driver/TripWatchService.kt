/*
 * Keeps a driver online as a foreground service: it gathers location fixes, asks a REST backend
 * every five seconds for the driver's newest active trip, uploads a recent position and rings and
 * vibrates when a trip is offered. onStartCommand stores the connection settings from the intent
 * extras and posts the status notification. On the first start only, it registers location
 * listeners and schedules poll on a single worker thread. poll runs on that worker and hands each
 * offer result to syncOffer on the main thread through main.post. Other code reaches the live
 * service through instance to silence an offer or go offline with stopSafely.
 */
package com.lorravio.gmt_driver

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class TripWatchService : Service(), LocationListener {
  /**
   * Because there is one thread, polls never overlap, and stopSafely's final request waits behind
   * any poll already running; scheduleWithFixedDelay starts the 5 s wait only after each poll
   * ends.
   */
  private val worker = Executors.newSingleThreadScheduledExecutor()
  private val main = Handler(Looper.getMainLooper())
  private var alarm: MediaPlayer? = null
  /**
   * Id of the offer currently alerting; syncOffer uses it so the same offer seen on every poll
   * rings only once.
   */
  private var soundingId: String? = null
  /**
   * Set by silence; syncOffer ignores this id until mutedUntil has passed.
   */
  private var mutedId: String? = null
  private var mutedUntil = 0L
  /**
   * Set 60 s after an offer starts sounding; later polls for the same id stop the alarm once past
   * it.
   */
  private var alarmDeadline = 0L
  /**
   * These fields are written on the main thread in onStartCommand and stopSafely and read by poll
   * on the worker, hence volatile.
   */
  @Volatile private var running = false
  @Volatile private var url = ""
  @Volatile private var key = ""
  @Volatile private var token = ""
  @Volatile private var driver = ""
  @Volatile private var location: Location? = null
  private val notices get() = getSystemService(NotificationManager::class.java)
  private val locations get() = getSystemService(LocationManager::class.java)

  companion object {
    const val CHANNEL = "gmt_online_v1"
    const val OFFER = "gmt_ride_offer_v1"
    // Set in onCreate and cleared in onDestroy, so it is null whenever the service is not alive.
    var instance: TripWatchService? = null
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    instance = this
    // The offer channel has its own sound and vibration turned off because syncOffer plays the
    // ringtone and vibrates itself.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notices.createNotificationChannel(
        NotificationChannel(
          CHANNEL,
          "Online & GPS status",
          NotificationManager.IMPORTANCE_LOW,
        ),
      )
      notices.createNotificationChannel(
        NotificationChannel(
          OFFER,
          "New ride offers",
          NotificationManager.IMPORTANCE_HIGH,
        ).apply {
          setSound(null, null)
          enableVibration(false)
        },
      )
    }
  }

  /**
   * Builds both the ongoing status notice (id 410) and, with offer true, the dismissable
   * call-category offer notice (id 411); both open MainActivity through the same request code 0.
   */
  private fun notification(
    title: String,
    body: String,
    offer: Boolean = false,
  ): Notification {
    val open =
      Intent(this, MainActivity::class.java).addFlags(
        Intent.FLAG_ACTIVITY_SINGLE_TOP,
      )
    val pending =
      PendingIntent.getActivity(
        this,
        0,
        open,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    return (
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Notification.Builder(this, if (offer) OFFER else CHANNEL)
      } else {
        @Suppress("DEPRECATION")
        Notification.Builder(this)
      }
    )
      .setSmallIcon(android.R.drawable.ic_menu_mylocation)
      .setContentTitle(title)
      .setContentText(body)
      .setContentIntent(pending)
      .setOngoing(!offer)
      .setAutoCancel(offer)
      .setVisibility(Notification.VISIBILITY_PRIVATE)
      .setCategory(
        if (offer) Notification.CATEGORY_CALL else Notification.CATEGORY_SERVICE,
      )
      .build()
  }

  override fun onStartCommand(
    intent: Intent?,
    flags: Int,
    startId: Int,
  ): Int {
    // A null intent carries no settings, so the service stops instead of running unconfigured.
    if (intent == null) {
      stopSelf()
      return START_NOT_STICKY
    }
    // A missing extra keeps the earlier value, so a later start may pass only some settings.
    url = intent.getStringExtra("url") ?: url
    key = intent.getStringExtra("key") ?: key
    token = intent.getStringExtra("token") ?: token
    driver = intent.getStringExtra("driver") ?: driver
    if (url.isEmpty() || token.isEmpty()) {
      stopSelf()
      return START_NOT_STICKY
    }
    // Runs on every start, before the running check, so each start command is followed by
    // startForeground.
    startForeground(
      410,
      notification(
        "GMT Driver · Online",
        "GPS active · listening for ride offers",
      ),
    )
    // Guards against registering listeners and scheduling poll twice when the service is started
    // again.
    if (!running) {
      running = true
      try {
        val fine =
          checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val coarse =
          checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (fine || coarse) {
          // Only the network provider is used with coarse permission alone.
          val providers = if (fine) listOf("gps", "network") else listOf("network")
          for (provider in providers) {
            if (locations.isProviderEnabled(provider)) {
              val last = locations.getLastKnownLocation(provider)
              // A cached fix seeds location only if at most 60 s old; a fix from 70 s ago is
              // skipped. A network fix overwrites a gps one, since network comes later in the
              // list.
              if (
                last != null &&
                  System.currentTimeMillis() -
                    last.time <= 60_000
              ) {
                location = last
              }
              // Asks for updates at most every 8 s or 15 m of movement, delivered to
              // onLocationChanged.
              @Suppress("MissingPermission")
              locations.requestLocationUpdates(
                provider,
                8_000,
                15f,
                this,
              )
            }
          }
        }
      } catch (_: Exception) {
      }
      // Polling starts even if location setup failed; poll then reports that it is waiting for
      // GPS.
      worker.scheduleWithFixedDelay({ poll() }, 0, 5, TimeUnit.SECONDS)
    }
    return START_NOT_STICKY
  }

  override fun onLocationChanged(value: Location) {
    location = value
  }

  /**
   * A resource starting with "functions/" goes to url + "/functions/v1/" + the rest, e.g.
   * "functions/driver-response"; any other goes under "/rest/v1/". Without a body no method is
   * set, so method only applies to calls that send a body. HTTP error codes are returned, not
   * thrown; network failures propagate.
   */
  private fun request(
    resource: String,
    body: JSONObject? = null,
    method: String = "POST",
  ): Pair<Int, String> {
    val function = resource.startsWith("functions/")
    val root = if (function) "/functions/v1/" else "/rest/v1/"
    val path =
      if (function) resource.removePrefix("functions/") else resource
    val connection =
      URL(url + root + path).openConnection() as HttpURLConnection
    try {
      connection.connectTimeout = 8_000
      connection.readTimeout = 8_000
      connection.setRequestProperty("apikey", key)
      connection.setRequestProperty("Authorization", "Bearer $token")
      if (body != null) {
        connection.requestMethod = method
        connection.doOutput = true
        connection.setRequestProperty(
          "Content-Type",
          "application/json",
        )
        connection.setRequestProperty(
          "Prefer",
          "resolution=merge-duplicates,return=minimal",
        )
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
      }
      val code = connection.responseCode
      // errorStream may be null, which yields empty text.
      val stream = if (code in 200..299) {
        connection.inputStream
      } else {
        connection.errorStream
      }
      val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
      return Pair(code, text)
    } finally {
      connection.disconnect()
    }
  }

  private fun poll() {
    if (!running) return
    try {
      // Fetches only the most recently created trip of this driver that is in one of the four
      // active statuses.
      val lookup =
        request(
          "trips?select=id,status,updated_at&driver_id=eq.$driver&status=in.(offered,accepted,arriving,in_progress)&order=created_at.desc&limit=1",
        )
      // Throwing lands in the catch below, which shows the reconnect notice.
      if (lookup.first !in 200..299) {
        throw IllegalStateException("Connection unavailable")
      }
      val rows = JSONArray(lookup.second)
      val current = if (rows.length() > 0) rows.getJSONObject(0) else null
      // An id is taken only when the newest active trip is still in the offered state.
      val offeredId =
        current
          ?.takeIf { it.optString("status") == "offered" }
          ?.optString("id")
      // Only the first 19 characters are parsed, dropping fractional seconds and offset, and read
      // as UTC. A missing or unparsable value yields the current time, so the offer counts as just
      // made.
      val offeredAt =
        try {
          val formatter =
            SimpleDateFormat(
              "yyyy-MM-dd'T'HH:mm:ss",
              Locale.US,
            ).apply {
              timeZone =
                TimeZone.getTimeZone("UTC")
            }
          formatter.parse(
            current?.optString("updated_at").orEmpty().take(19),
          )?.time
            ?: System.currentTimeMillis()
        } catch (_: Exception) {
          System.currentTimeMillis()
        }
      // An offer left unanswered for a minute is declined automatically.
      if (
        offeredId != null &&
          System.currentTimeMillis() - offeredAt >= 60_000
      ) {
        // A 409 is handled like success and clears the offer notice; any other code leaves it
        // shown, and the next poll tries the decline again. Returning skips the location upload
        // this cycle.
        main.post { stopAlarm() }
        val expired =
          request(
            "functions/driver-response",
            JSONObject().put("trip_id", offeredId).put("accept", false),
          )
        if (expired.first in 200..299 || expired.first == 409) {
          main.post { syncOffer(null) }
        }
        return
      }
      main.post { syncOffer(offeredId) }
      // Fixes older than 90 s are not uploaded.
      val fix =
        location
          ?.takeIf { System.currentTimeMillis() - it.time <= 90_000 }
      if (fix != null && running) {
        val payload =
          JSONObject()
            .put("driver_id", driver)
            .put("latitude", fix.latitude)
            .put("longitude", fix.longitude)
            .put("available", current == null)
        val time =
          SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            Locale.US,
          ).apply {
            timeZone = TimeZone.getTimeZone("UTC")
          }
        // on_conflict=driver_id together with the merge-duplicates preference in request keeps one
        // row per driver.
        val upload =
          request(
            "driver_locations?on_conflict=driver_id",
            payload.put("updated_at", time.format(Date())),
          )
        if (upload.first !in 200..299) {
          throw IllegalStateException("GPS sync unavailable")
        }
      }
      // The status text is refreshed on each successful poll, reflecting whether a fix was usable.
      if (running) notices.notify(
        410,
        notification(
          "GMT Driver · Online",
          if (fix == null) {
            "Waiting for GPS · open app if location is off"
          } else {
            "GPS active · listening for ride offers"
          },
        ),
      )
    } catch (_: Exception) {
      // Any failure, including bad JSON or a failed upload, stops a sounding alarm and shows the
      // reconnect notice.
      main.post { stopAlarm() }
      if (running) {
        notices.notify(
          410,
          notification(
            "GMT Driver · Reconnect needed",
            "Open app · check internet, GPS and sign-in",
          ),
        )
      }
    }
  }

  fun isOnline() = running

  /**
   * Clearing running first makes queued polls return at once. The PATCH marking the driver
   * unavailable runs on the worker after any current poll; its errors are ignored, and stopSelf
   * and done always follow on the main thread.
   */
  fun stopSafely(done: () -> Unit) {
    running = false
    stopAlarm()
    worker.execute {
      try {
        request(
          "driver_locations?driver_id=eq.$driver",
          JSONObject().put("available", false).put(
            "updated_at",
            SimpleDateFormat(
              "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
              Locale.US,
            ).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date()),
          ),
          "PATCH",
        )
      } catch (_: Exception) {
      }
      main.post {
        stopSelf()
        done()
      }
    }
  }

  /**
   * Mutes this id for 15 s. Clearing soundingId means that, if the trip is still offered after the
   * mute ends, syncOffer alerts again.
   */
  fun silence(id: String) {
    mutedId = id
    mutedUntil = System.currentTimeMillis() + 15_000
    stopAlarm()
    soundingId = null
  }

  /**
   * Called on the main thread by poll. Null means no pending offer and clears the alert, the mute
   * and notice 411.
   */
  fun syncOffer(id: String?) {
    if (!running) return
    if (id == null) {
      stopAlarm()
      soundingId = null
      mutedId = null
      notices.cancel(411)
      return
    }
    if (
      id == mutedId &&
        System.currentTimeMillis() < mutedUntil
    ) {
      return
    }
    // A new id resets the alert: notice, ringtone, vibration and a 60 s deadline.
    if (id != soundingId) {
      stopAlarm()
      soundingId = id
      alarmDeadline = System.currentTimeMillis() + 60_000
      notices.notify(
        411,
        notification(
          "New GMT ride offer",
          "Open GMT Driver to accept or decline · Cash ride",
          true,
        ),
      )
      val audio = getSystemService(AudioManager::class.java)
      // The ringtone plays only in normal ringer mode; vibration runs in normal and vibrate modes.
      if (audio.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
        try {
          // alarm is assigned before setup so the catch can release a half-prepared player.
          MediaPlayer().also { alarm = it }.apply {
              setAudioAttributes(
                AudioAttributes.Builder()
                  .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                  .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                  .build(),
              )
              setDataSource(
                this@TripWatchService,
                RingtoneManager.getDefaultUri(
                  RingtoneManager.TYPE_RINGTONE,
                ),
              )
              isLooping = true
              prepare()
              start()
            }
        } catch (_: Exception) {
          alarm?.release()
          alarm = null
        }
      }
      if (audio.ringerMode != AudioManager.RINGER_MODE_SILENT) {
        (
          getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        ).apply {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Pattern of 0 ms wait, 400 buzz, 300 pause, 400 buzz, 1400 pause; repeat index 0
            // loops it until stopAlarm cancels it.
            vibrate(
              VibrationEffect.createWaveform(
                longArrayOf(
                  0,
                  400,
                  300,
                  400,
                  1_400,
                ),
                0,
              ),
            )
          } else {
            @Suppress("DEPRECATION")
            vibrate(
              longArrayOf(
                0,
                400,
                300,
                400,
                1_400,
              ),
              0,
            )
          }
        }
      }
      // stopAlarm leaves soundingId set, so the same offer does not ring again after this timeout.
      main.postDelayed({
        if (soundingId == id) {
          stopAlarm()
        }
      }, 60_000)
    } else if (
      System.currentTimeMillis() >= alarmDeadline
    ) {
      // Stops the alarm from the poll path for an id already sounding once its deadline has
      // passed.
      stopAlarm()
    }
  }

  /**
   * stop can throw for a player in the wrong state, so it is guarded; release and the vibration
   * cancel always run.
   */
  private fun stopAlarm() {
    try {
      alarm?.stop()
    } catch (_: Exception) {
    }
    alarm?.release()
    alarm = null
    (
      getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    ).cancel()
  }

  /**
   * shutdownNow interrupts a running poll, and clearing the handler drops pending syncOffer posts
   * and the 60 s alarm timeout.
   */
  override fun onDestroy() {
    running = false
    instance = null
    worker.shutdownNow()
    main.removeCallbacksAndMessages(null)
    stopAlarm()
    notices.cancel(411)
    try {
      locations.removeUpdates(this)
    } catch (_: Exception) {
    }
    super.onDestroy()
  }

  @Deprecated("Legacy callback")
  override fun onStatusChanged(
    provider: String?,
    status: Int,
    extras: Bundle?,
  ) {
  }

  override fun onProviderEnabled(provider: String) {
  }

  override fun onProviderDisabled(provider: String) {
  }
}
