/*
 * Runs the host's scan commands in Robolectric. startScan should fire a trigger broadcast, and a
 * later barcode broadcast resolves it and reports success to a fake LAN core. An unanswered
 * scanCode falls back to the camera capture activity, and an unanswered startScan ends in a
 * timeout.
 */
package com.pelnoza.poshost

import android.app.Activity
import android.content.Intent
import com.google.zxing.integration.android.IntentIntegrator
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import android.os.Looper

class ScanTest : HostHarness() {

    @Test
    fun scannerBroadcastResolvesTheScanAndReportsIt() {
        FakeLanCore().use { core ->
            core.answers["POST /lan/monitoring/scan-events"] = 200 to "{}"
            configure(core.port)
            launch()
            val id = send("startScan")
            val trigger = shadowOf(app).broadcastIntents.last { it.action == "com.zkc.keycode" }
            assertEquals(136, trigger.getIntExtra("keyvalue", 0))
            // The spaces and the {0A} around the digits must not reach the result, which expects
            // the thirteen digits alone.
            app.sendBroadcast(Intent("com.zkc.scancode").putExtra("barcode", " 6901234567892{0A} "))
            val scan = result(id)
            assertEquals("scan.ok", scan.getString("messageKey"))
            assertEquals("6901234567892", scan.getString("code"))
            assertTrue(core.awaitRequest().contains("\"outcome\":\"success\""))
        }
    }

    @Test
    fun cameraFallbackThenTimeout() {
        configure()
        launch()
        val id = send("scanCode")
        // After 800 ms with no scanner broadcast, the host should have opened the camera capture
        // activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", camera.intent.component?.className)
        deliver(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "QR-1"))
        assertEquals("QR-1", result(id).getString("code"))

        val late = send("startScan")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45))
        assertEquals("SCAN_TIMEOUT", result(late).getString("errorCode"))
        assertEquals("scanner.stopped", invoke("stopScan").getString("messageKey"))
    }
}
