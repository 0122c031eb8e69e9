/*
 * Tests the update rules without a network. Manifest parsing refuses each single bad field.
 * Staging compares the downloaded size and the inspected archive's package, version and signer
 * against the entry. The HTTPS transport parses Content-Range and refuses off-origin URLs.
 */
package com.pelnoza.poshost

import com.pelnoza.poshost.update.AppUpdateManager
import com.pelnoza.poshost.update.AppUpdateState
import com.pelnoza.poshost.update.ArchiveInfo
import com.pelnoza.poshost.update.ArchiveInspector
import com.pelnoza.poshost.update.HttpsUpdateTransport
import com.pelnoza.poshost.update.TerminalChannel
import com.pelnoza.poshost.update.UpdateEntry
import com.pelnoza.poshost.update.UpdateFailure
import com.pelnoza.poshost.update.UpdateManifest
import com.pelnoza.poshost.update.UpdateNotes
import com.pelnoza.poshost.update.UpdateTransport
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    /**
     * 64 lowercase hex characters, the length of a SHA-256 digest in hex, used both as the
     * manifest's sha256 and as the expected signer.
     */
    private val signer = "ab".repeat(32)

    /**
     * Builds a valid manifest whose cashier channel holds a copy of the waiter entry, so edits
     * made through waiter() leave cashier intact.
     */
    private fun manifest(change: (JSONObject) -> Unit = {}): String {
        val entry = JSONObject().put("versionCode", 2).put("versionName", "0.2")
            .put("url", "https://updates.example/download/updates/waiter-2.apk").put("size", 9).put("sha256", signer)
            .put("required", false).put("notes", JSONObject().put("th", "t").put("en", "e").put("zh", "z"))
        return JSONObject().put("schemaVersion", 1).put("packageName", "com.pelnoza.poshost").put("publishedAt", "now")
            .put("channels", JSONObject().put("cashier", JSONObject(entry.toString())).put("waiter", entry))
            .also(change).toString()
    }

    private fun JSONObject.waiter() = getJSONObject("channels").getJSONObject("waiter")

    @Test
    fun manifestRejections() {
        assertEquals(2L, UpdateManifest.parse(manifest()).entry(TerminalChannel.WAITER).versionCode)
        // Each change alone must make parse throw: schema 2, another package, no waiter channel,
        // plain http, another host, a non-.apk file, zero size or versionCode, an uppercase
        // digest, or an entry naming another package.
        listOf<(JSONObject) -> Unit>(
            { it.put("schemaVersion", 2) },
            { it.put("packageName", "com.other") },
            { it.getJSONObject("channels").remove("waiter") },
            { it.waiter().put("url", "http://updates.example/download/updates/waiter-2.apk") },
            { it.waiter().put("url", "https://updates.pos.example/download/updates/waiter-2.apk") },
            { it.waiter().put("url", "https://updates.example/download/updates/waiter-2.zip") },
            { it.waiter().put("size", 0) },
            { it.waiter().put("versionCode", 0) },
            { it.waiter().put("sha256", signer.uppercase()) },
            { it.waiter().put("packageName", "com.other") },
        ).forEach { change -> assertThrows(Exception::class.java) { UpdateManifest.parse(manifest(change)) } }

        val manager = AppUpdateManager(Files.createTempDirectory("u").toFile(), HttpsUpdateTransport(), FixedInspector(null))
        // check reports a bad entry package as Failed with MANIFEST_INVALID rather than throwing
        // as parse does.
        val otherApp = manager.check(manifest { it.waiter().put("packageName", "com.pelnoza.waiter") }, "waiter", 1)
        assertEquals(UpdateFailure.MANIFEST_INVALID, (otherApp as AppUpdateState.Failed).reason)
    }

    /**
     * Answers every file with the given info, and throws from inspect when built with null.
     */
    private class FixedInspector(private val info: ArchiveInfo?) : ArchiveInspector {
        override fun inspect(apk: File) = info!!
    }

    @Test
    fun stageChecksSizeAndArchiveIdentity() {
        val bytes = "apk-bytes".toByteArray()
        // Gives two lowercase hex digits per byte, matching the manifest's lowercase rule. The 9
        // bytes of "apk-bytes" also set the entry's size.
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val transport = object : UpdateTransport {
            override fun fetchText(url: String, maxBytes: Int) = error("unused")
            override fun download(url: String, target: File, onProgress: (Long) -> Unit) = target.writeBytes(bytes)
        }
        val entry = UpdateEntry(2, "0.2", "https://updates.example/download/updates/waiter-2.apk", bytes.size.toLong(), sha, false, UpdateNotes("", "", ""))
        // Each call uses a fresh temporary directory. The size argument lets the entry disagree
        // with the 9 bytes written, and 10 gives SIZE_MISMATCH below.
        fun stage(archive: ArchiveInfo, size: Long = entry.size): AppUpdateState {
            val manager = AppUpdateManager(Files.createTempDirectory("u").toFile(), transport, FixedInspector(archive))
            return manager.stage(entry.copy(size = size), signer)
        }
        // The archive's signer is uppercase while the expected one is lowercase, and staging still
        // verifies, so this comparison ignores case.
        val good = ArchiveInfo("com.pelnoza.poshost", 2, signer.uppercase())
        assertTrue(stage(good) is AppUpdateState.Verified)
        assertEquals(AppUpdateState.Failed(UpdateFailure.SIZE_MISMATCH), stage(good, size = 10))
        assertEquals(AppUpdateState.Failed(UpdateFailure.PACKAGE_MISMATCH), stage(good.copy(packageName = "com.other")))
        assertEquals(AppUpdateState.Failed(UpdateFailure.VERSION_MISMATCH), stage(good.copy(versionCode = 3)))
        assertEquals(AppUpdateState.Failed(UpdateFailure.SIGNER_MISMATCH), stage(good.copy(signerSha256 = "cd".repeat(32))))
    }

    @Test
    fun transportChecksOriginAndContentRange() {
        val transport = HttpsUpdateTransport()
        assertEquals(100L to 500L, transport.parseContentRange("bytes 100-199/500"))
        // Each is refused: no header, an end before its start, an end of 10 in a 10-byte file
        // whose last index is 9, and the unsatisfied-range form with *.
        listOf(null, "bytes 5-4/10", "bytes 0-10/10", "bytes */10").forEach { raw ->
            assertThrows(IllegalArgumentException::class.java) { transport.parseContentRange(raw) }
        }
        // Both plain http and the host updates.pos.example are refused with the same message.
        listOf("http://updates.example/a.apk", "https://updates.pos.example/a.apk").forEach { url ->
            val refused = assertThrows(IllegalArgumentException::class.java) { transport.fetchText(url, 10) }
            assertEquals("unsafe update origin", refused.message)
        }
    }
}
