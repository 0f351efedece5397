package com.lorravio.gmt_driver

import android.app.Application
import android.location.LocationManager
import android.media.RingtoneManager
import java.net.HttpURLConnection
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** What a phone gives the app under Robolectric: a network provider, a ringtone and HTTP PATCH. */
object Device {
  fun prepare(app: Application) {
    shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled("network", true)
    val ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), ShadowMediaPlayer.MediaInfo(30_000, 0))
    // Android's HttpURLConnection sends PATCH; the JVM's takes only the methods in this list.
    @Suppress("UNCHECKED_CAST")
    val methods = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }.get(null) as Array<String>
    methods[methods.lastIndex] = "PATCH"
  }
}
