package com.pelnoza.poshost

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import com.smartdevice.aidl.StandInZkcService
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/**
 * Keeps every script that the app evaluates in a WebView, so that each bridge result can be read,
 * and whether the app opened its pages to remote inspection.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = CopyOnWriteArrayList<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }

    companion object {
        /** What the app last gave WebView.setWebContentsDebuggingEnabled. */
        var debugging: Boolean? = null

        @JvmStatic
        @Implementation(methodName = "setWebContentsDebuggingEnabled")
        fun recordWebContentsDebugging(enabled: Boolean) {
            debugging = enabled
        }
    }
}

/** A loopback HTTP server that answers "METHOD /path" with a status and body and keeps each request. */
class FakeLanCore : AutoCloseable {
    val requests = CopyOnWriteArrayList<String>()
    val answers = mutableMapOf<String, Pair<Int, String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val key = "${exchange.requestMethod} ${exchange.requestURI.path}"
            requests += "$key?${exchange.requestURI.rawQuery.orEmpty()} ${exchange.requestBody.readBytes().decodeToString()}"
            val (status, body) = answers[key] ?: (404 to "{}")
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val port: Int get() = server.address.port

    /** The only request, once the app's background thread has sent it. */
    fun awaitRequest(): String {
        val deadline = System.currentTimeMillis() + 5000
        while (requests.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        return requests.single()
    }

    override fun close() = server.stop(0)
}

/**
 * Launches MainActivity as the launcher does, with the stand-in printer service bound as the
 * device would, and reaches the bridge as the page does: through the object that the WebView holds
 * as __PosHostNative, reading results from the window.__posHostResolve(...) scripts.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
abstract class HostHarness {
    val app get() = RuntimeEnvironment.getApplication()
    val paper = StandInZkcService()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val webView: WebView get() = views(activity.window.decorView).filterIsInstance<WebView>().single()
    val web: RecordingWebView get() = Shadow.extract(webView)
    private var sequence = 0

    @After
    fun closeActivity() {
        if (::controller.isInitialized) runCatching { controller.pause().stop().destroy() }
    }

    fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    fun configure(lanPort: Int? = null) = ConfigStore(app).save("127.0.0.1", null, lanPort, null)

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), bindPrinter: Boolean = true): MainActivity {
        if (bindPrinter) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                Intent("com.zkc.aidl.all").setPackage("com.smartdevice.aidl"),
                ComponentName("com.smartdevice.aidl", StandInZkcService::class.java.name),
                paper,
            )
        }
        controller = Robolectric.buildActivity(MainActivity::class.java, intent.setClassName(app, MainActivity::class.java.name)).setup()
        idle()
        return activity
    }

    /** Hands MainActivity an activity result (Robolectric routes one started from a dialog click to no one). */
    fun deliver(requestCode: Int, resultCode: Int, data: Intent? = null) {
        Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(activity, requestCode, resultCode, data)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun send(command: String, payload: JSONObject = JSONObject()): String {
        val id = "t${++sequence}"
        val native = web.getJavascriptInterface("__PosHostNative") as BaseHostActivity.BridgeEntry
        native.invoke(command, JSONObject().put("version", 1).put("command", command).put("payload", payload).toString(), id)
        return id
    }

    fun invoke(command: String, payload: JSONObject = JSONObject()): JSONObject = result(send(command, payload))

    /** Waits, running the main looper, until the bridge resolves [id]. */
    fun result(id: String, waitMs: Long = 10_000): JSONObject {
        val prefix = "window.__posHostResolve(${JSONObject.quote(id)}, "
        val deadline = System.currentTimeMillis() + waitMs
        while (true) {
            idle()
            web.scripts.firstOrNull { prefix in it }?.let {
                return JSONObject(JSONTokener(it.substringAfter(prefix).removeSuffix(");")).nextValue() as String)
            }
            check(System.currentTimeMillis() < deadline) { "no result for $id" }
            Thread.sleep(10)
        }
    }
}
