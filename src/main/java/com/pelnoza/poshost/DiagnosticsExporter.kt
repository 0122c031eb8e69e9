/*
 * Writes a diagnostics JSON file into a given directory and returns the file with its size. The
 * clock is injected, and one reading supplies both the file-name stamp and generatedAt.
 */
package com.pelnoza.poshost

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

internal class DiagnosticsExporter(
    private val nowMillis: () -> Long = { System.currentTimeMillis() }
) {
  fun export(
      directory: File,
      terminalRole: String,
      installedVersionCode: Long,
      installedVersionName: String,
      lanBaseUrl: String,
      printerBound: Boolean,
      printerStatus: Any?,
      scannerAvailable: Boolean,
      scene: String?,
      locale: String?
  ): DiagnosticsExportResult {
    directory.mkdirs()
    val generatedAt = nowMillis()
    // Formatted in UTC, so 0 ms gives "19700101-000000".
    val stamp =
        SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(generatedAt))
    val file = File(directory, "pelnoza-diagnostics-$stamp.json")
    // Only "diagnostics" or "/diagnostics" is kept, with the slash stripped; any other scene, or
    // null, becomes "unknown".
    val safeScene =
        scene
            ?.takeIf { it in setOf("diagnostics", "/diagnostics") }
            ?.removePrefix("/") ?: "unknown"
    // Locales other than th, en and zh are reported as "unknown".
    val safeLocale = locale?.takeIf { it in setOf("th", "en", "zh") } ?: "unknown"
    val body =
        JSONObject()
            .put("generatedAt", generatedAt)
            .put("terminalRole", terminalRole)
            .put("installedVersionCode", installedVersionCode)
            .put("installedVersionName", installedVersionName)
            .put("lanBaseUrl", lanBaseUrl)
            .put("printer", JSONObject().put("bound", printerBound).put("status", printerStatus))
            .put("scannerAvailable", scannerAvailable)
            .put("frontend", JSONObject().put("scene", safeScene).put("locale", safeLocale))
            .toString(2)
    file.writeText(body, Charsets.UTF_8)
    // The size is read from the file after writing, so it counts encoded UTF-8 bytes.
    return DiagnosticsExportResult(file, file.length())
  }
}
