/*
 * Checks the host activity's screens through Robolectric. A first launch with no settings opens
 * ConfigActivity, and a saved config loads the bundled page. Pairing links save the core address
 * only in debuggable builds. A long press on the top strip reopens the settings. The page is
 * served from assets, and startup scripts are injected when it finishes loading.
 */
package com.pelnoza.poshost

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.webkit.WebResourceRequest
import android.widget.Button
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class ScreensTest : HostHarness() {

    @Test
    fun unconfiguredLaunchAsksForConfigAndSaveLoadsThePage() {
        launch()
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ConfigActivity::class.java.name, asked.intent.component?.className)
        val config = Robolectric.buildActivity(ConfigActivity::class.java, asked.intent).setup().get()
        // Only visible text fields are kept, so the indexes below count shown fields, and the save
        // button is taken to be the last button in the window.
        val fields = views(config.window.decorView).filterIsInstance<EditText>().filter { it.isShown }
        val save = views(config.window.decorView).filterIsInstance<Button>().last()

        fields[0].setText("not a host")
        save.performClick()
        assertFalse(config.isFinishing)
        fields[0].setText("127.0.0.1")
        // 70000 is above 65535, the largest TCP port, so the save must be refused and the screen
        // stay open.
        fields[2].setText("70000")
        save.performClick()
        assertFalse(config.isFinishing)
        // Emptying that field lets the save go through. The stored base URL then falls back to
        // port 9275, while the toast should name the same host with 9200.
        fields[2].setText("")
        save.performClick()
        assertTrue(config.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(config).resultCode)
        assertEquals("http://127.0.0.1:9275", ConfigStore(app).derivedLanBaseUrl())
        assertTrue(ShadowToast.getTextOfLatestToast().contains("http://127.0.0.1:9200"))

        // Returning OK to the waiting main activity makes it load the bundled page, with the
        // derived base URL passed as the lanBaseUrl query parameter.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
        idle()
        val url = Uri.parse(web.lastLoadedUrl)
        assertEquals("/assets/posui/index.html", url.path)
        assertEquals("http://127.0.0.1:9275", url.getQueryParameter("lanBaseUrl"))
        assertTrue(paper.checkPrinterAvailable())
    }

    @Test
    fun cancelWhileUnconfiguredFinishes() {
        launch()
        val asked = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pairingLinkSavesTheCoreAndRegistersTheWaiter() {
        FakeLanCore().use { core ->
            core.answers["GET /pair/waiter"] = 200 to "{}"
            val link = "pelnoza://pair/waiter?host=127.0.0.1&port=${core.port}&pin=1234&token=abcdefghijkl"
            // Pairing links are honoured only in debuggable builds, as the next test shows, so the
            // flag is set on the application before launch.
            app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
            launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            assertEquals("http://127.0.0.1:${core.port}", ConfigStore(app).derivedLanBaseUrl())
            // Keeps the query between the first '?' and the next space of the recorded request,
            // and adds a placeholder scheme so Uri.parse can read its parameters.
            val query = Uri.parse("x:/?" + core.awaitRequest().substringAfter('?').substringBefore(' '))
            assertEquals("1234", query.getQueryParameter("pin"))
            assertEquals("abcdefghijkl", query.getQueryParameter("token"))
            assertTrue(query.getQueryParameter("device_id")!!.startsWith("waiter-"))
        }
    }

    @Test
    fun outsideDebuggableBuildsPairingLinksAreIgnoredAndThePageIsClosedToInspection() {
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("pelnoza://pair/waiter?host=127.0.0.1&pin=1234&token=abcdefghijkl")))
        assertNull(ConfigStore(app).host())
        assertEquals(false, RecordingWebView.debugging)
    }

    @Test
    fun pairingLinkRules() {
        val ok = "pelnoza://pair/waiter?host=10.0.0.5&pin=123456&token=abcdefghijkl"
        // Without a port parameter the link falls back to 9275, and an explicit port=4321 replaces
        // it.
        assertEquals(WaiterPairingLink("10.0.0.5", 9275, "123456", "abcdefghijkl"), parseWaiterPairingLink(ok))
        assertEquals(4321, parseWaiterPairingLink("$ok&port=4321")?.port)
        // Each link below must give null: a pin with a letter, a 5-character token where 12
        // characters pass, a path other than /waiter, a host carrying a scheme, and a port above
        // 65535.
        listOf(
            ok.replace("pin=123456", "pin=12a4"),
            ok.replace("abcdefghijkl", "short"),
            ok.replace("/waiter", "/cashier"),
            ok.replace("host=10.0.0.5", "host=http://x"),
            "$ok&port=70000",
        ).forEach { assertNull(it, parseWaiterPairingLink(it)) }
    }

    @Test
    fun longPressOnTheTopStripReconfiguresAndANewIntentRecreates() {
        configure()
        launch()
        val strip = views(activity.window.decorView).first { it.isLongClickable && it !is android.webkit.WebView }
        strip.performLongClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ConfigActivity::class.java.name, asked.intent.component?.className)

        val before = activity
        // Both an OK from the settings screen and a new intent must recreate the activity, so each
        // step compares against the instance held before it.
        deliver(asked.requestCode, Activity.RESULT_OK)
        assertNotSame(before, activity)
        val recreated = activity
        controller.newIntent(Intent(Intent.ACTION_MAIN))
        idle()
        assertNotSame(recreated, activity)
    }

    @Test
    fun pageServingAndPageFinished() {
        configure()
        launch()
        // Builds a bare main-frame GET for the asset host and returns the body of the response the
        // page client intercepts it with. The !! fails the test if the client returns null.
        fun serve(path: String): String {
            val request = object : WebResourceRequest {
                override fun getUrl() = Uri.parse("http://appassets.androidplatform.net$path")
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = false
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }
            return web.webViewClient.shouldInterceptRequest(webView, request)!!.data.readBytes().decodeToString()
        }
        val index = app.assets.open("posui/index.html").readBytes().decodeToString()
        assertEquals(index, serve("/assets/posui/index.html"))
        // A route path such as /orders/12 must get the index with a base tag inserted right after
        // <head>, so its relative URLs resolve under /assets/posui/.
        assertEquals(withEmbeddedSpaBase(index), serve("/orders/12"))
        assertTrue(serve("/orders/12").contains("<head><base href=\"/assets/posui/\">"))

        // Finishing the load should inject scripts that store the waiter role and the JSON-quoted
        // base URL in localStorage, and define the DamoAndroidBridge object.
        web.webViewClient.onPageFinished(webView, web.lastLoadedUrl)
        val scripts = web.scripts.joinToString("\n")
        assertTrue(scripts.contains("localStorage.setItem('damoRole', \"waiter\")"))
        assertTrue(scripts.contains("localStorage.setItem('pelnoza_lan_base_url', ${JSONObject.quote("http://127.0.0.1:9275")})"))
        assertTrue(scripts.contains("window.DamoAndroidBridge = {"))
    }
}
