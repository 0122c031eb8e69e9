/*
 * Drives bridge commands that need no outside server, after configuring the host and launching
 * with the printer bound. It covers the cash drawer refusal, the local status, the capability
 * manifest, sync, an unknown command and the soft keyboard, then exports diagnostics and reads the
 * report file.
 */
package com.pelnoza.poshost

import android.content.Context
import android.view.inputmethod.InputMethodManager
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BridgeCommandsTest : HostHarness() {

    @Test
    fun hostCommands() {
        configure()
        launch()
        val drawer = invoke("openCashDrawer")
        assertEquals("cashdrawer.notSupported", drawer.getString("messageKey"))
        assertEquals("PERMISSION_DENIED", drawer.getString("errorCode"))

        // With no lanPort configured the status shows port 9275. host is whatever currentLanIpv4
        // finds, which may be null, hence opt.
        val status = invoke("getLocalStatus").getJSONObject("payload")
        assertEquals(9275, status.getInt("port"))
        assertEquals(currentLanIpv4(), status.opt("host"))
        assertTrue(status.getBoolean("printerBound"))
        assertEquals("ready", status.getString("printerStatus"))

        val entries = invoke("getCapabilityManifest").getJSONObject("payload").getJSONArray("entries")
        // Maps each capability to its status so entries can be checked in any order; a repeated
        // name keeps its last status.
        val byName = (0 until entries.length()).associate { entries.getJSONObject(it).let { e -> e.getString("capability") to e.getString("status") } }
        assertEquals("available", byName["receiptPrinter"])
        assertEquals("degraded", byName["syncQueue"])

        assertEquals("SYNC_UNAVAILABLE", invoke("syncNow").getString("errorCode"))
        assertEquals("UNKNOWN_COMMAND", invoke("openSesame").getString("errorCode"))

        assertEquals("keyboard.shown", invoke("showKeyboard").getString("messageKey"))
        // idle() runs pending main-looper work before the input method's soft-input state is read.
        idle()
        val imm = app.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        assertTrue(shadowOf(imm).isSoftInputVisible)
    }

    @Test
    fun exportDiagnosticsWritesTheReport() {
        configure()
        launch()
        // The report's scene depends on the value sent: "settings" is recorded as unknown while
        // "/diagnostics" becomes diagnostics. A missing locale is recorded as unknown.
        val exported = invoke("exportDiagnostics", JSONObject().put("scene", "settings").put("locale", "th"))
        val file = File(exported.getJSONObject("payload").getString("path"))
        assertEquals(app.getExternalFilesDir("diagnostics"), file.parentFile)
        // The file name carries an eight-digit date and a six-digit time.
        assertTrue(file.name.matches(Regex("pelnoza-diagnostics-\\d{8}-\\d{6}\\.json")))
        val report = JSONObject(file.readText())
        assertEquals("waiter", report.getString("terminalRole"))
        assertEquals(1, report.getInt("installedVersionCode"))
        assertEquals("http://127.0.0.1:9275", report.getString("lanBaseUrl"))
        assertTrue(report.getJSONObject("printer").getBoolean("bound"))
        assertEquals("unknown", report.getJSONObject("frontend").getString("scene"))
        assertEquals("th", report.getJSONObject("frontend").getString("locale"))
        val again = invoke("exportDiagnostics", JSONObject().put("scene", "/diagnostics"))
        val frontend = JSONObject(File(again.getJSONObject("payload").getString("path")).readText()).getJSONObject("frontend")
        assertEquals("diagnostics", frontend.getString("scene"))
        assertEquals("unknown", frontend.getString("locale"))
    }
}
