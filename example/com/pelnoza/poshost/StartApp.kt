package com.pelnoza.poshost

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host, Robolectric, and does the host's part through HostHarness.launch:
 * binds the stand-in printer service, launches MainActivity from the launcher, then starts the
 * activity it asks for, as the system would. Each screen's visible texts and the WebView's URL are
 * printed, and a PNG of each screen is saved under target/screens/. With -Dhost=H (and -Dlanport=P),
 * H is typed into the first-run config screen and saved.
 *
 *   mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dhost=127.0.0.1]
 */
class StartApp : HostHarness() {
    @Test
    fun start() {
        val main = launch()
        show("main", main)
        val asked = shadowOf(main).nextStartedActivityForResult ?: return
        val config = Robolectric.buildActivity(ConfigActivity::class.java, asked.intent).setup().get()
        show("config", config)
        val host = System.getProperty("host")?.takeIf { it.isNotBlank() } ?: return
        val fields = views(config.window.decorView).filterIsInstance<EditText>().filter { it.isShown }
        fields[0].setText(host)
        System.getProperty("lanport")?.let { fields[2].setText(it) }
        views(config.window.decorView).filterIsInstance<Button>().last().performClick()
        shadowOf(main).receiveResult(asked.intent, shadowOf(config).resultCode, shadowOf(config).resultIntent)
        idle()
        show("main-configured", activity)
    }

    private fun show(name: String, activity: Activity) {
        val root = activity.window.decorView
        println("== screen $name: ${activity.javaClass.simpleName}${if (activity.isFinishing) " (finishing)" else ""}")
        views(root).filter { it.isShown }.forEach { view ->
            when (view) {
                is WebView -> println("  [WebView] ${shadowOf(view).lastLoadedUrl}")
                is EditText -> println("  [${view.hint}] ${view.text}")
                is TextView -> println("  ${view.text}")
            }
        }
        if (root.width == 0 || root.height == 0) return
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  saved $file")
    }
}
