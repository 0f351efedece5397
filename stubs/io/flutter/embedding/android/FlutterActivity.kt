// Stand-in for the Flutter embedding's FlutterActivity (no registry serves Flutter): it switches to
// the theme that the NormalTheme meta-data names and hands its engine to configureFlutterEngine.
package io.flutter.embedding.android

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
  val flutterEngine = FlutterEngine()

  override fun onCreate(savedInstanceState: Bundle?) {
    val info = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA)
    val theme = info.metaData?.getInt("io.flutter.embedding.android.NormalTheme") ?: 0
    if (theme != 0) setTheme(theme)
    super.onCreate(savedInstanceState)
    configureFlutterEngine(flutterEngine)
  }

  open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
