/*
 * Runs the app's update commands end to end against a local update server started by a shell
 * script. It builds signed APKs with aapt and jarsigner, writes a manifest.json that points at
 * them, and sets the installed package's signer and version code in Robolectric. Each test then
 * configures and launches the app and drives it through invoke. The tests check the status states,
 * a resumed download seen in the server's access log, the install permission step and installer
 * intent, and the refusals of a downgrade and of a mismatched digest. The package-manager shadow
 * lets those signed archives be parsed.
 */
package com.pelnoza.poshost

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.provider.Settings
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/** A device parses a signed archive with the signature flags; Robolectric parses one only without them. */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ArchiveReadingPackageManager : ShadowApplicationPackageManager() {
    /**
     * Passing 0 in place of flags means the app's request with signature flags still gets a parsed
     * PackageInfo.
     */
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? =
        super.getPackageArchiveInfo(archiveFilePath, 0)
}

/** The four update jobs against stubs/update-server, which serves target/update-server/www. */
@Config(shadows = [RecordingWebView::class, ArchiveReadingPackageManager::class])
class AppUpdateTest : HostHarness() {
    /**
     * These are shared by both tests: the server's working folder, the folder it serves, and a
     * keystore kept across runs.
     */
    companion object {
        private val run = File("target/update-server")
        private val www = File(run, "www")
        private val keystore = File(run, "release.p12")

        /**
         * stderr is merged into stdout so a non-zero exit fails with all of the command's output
         * as its message.
         */
        private fun exec(vararg command: String) {
            val process = ProcessBuilder(*command).redirectErrorStream(true).start()
            val output = process.inputStream.readBytes().decodeToString()
            check(process.waitFor() == 0) { output }
        }

        @BeforeClass
        @JvmStatic
        fun startUpdateServer() {
            exec("bash", "stubs/update-server/start.sh")
            // The keystore is created only when absent, so the APKs and installed() always use the
            // same release certificate.
            if (!keystore.exists()) {
                exec("keytool", "-genkeypair", "-keystore", keystore.path, "-storetype", "PKCS12", "-storepass", "changeit",
                    "-alias", "release", "-keyalg", "RSA", "-dname", "CN=PELNOZA release", "-validity", "3650")
            }
        }
    }

    /** A v1-signed (jarsigner) APK of this package at [versionCode], in the served folder. */
    private fun apk(versionCode: Int): File {
        val manifest = File(run, "apk-$versionCode/AndroidManifest.xml").apply { parentFile!!.mkdirs() }
        // A bare manifest carrying the package name and version fields is all the archive holds.
        manifest.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.pelnoza.poshost" android:versionCode="$versionCode" android:versionName="0.$versionCode"/>""")
        val apk = File(www, "waiter-$versionCode.apk")
        exec("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path)
        exec("jarsigner", "-keystore", keystore.path, "-storepass", "changeit", apk.path, "release")
        return apk
    }

    private fun sha256(file: File) = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    /**
     * The same entry goes under both the cashier and waiter channels. sha256 defaults to the
     * file's real digest and can be overridden to publish a mismatch.
     */
    private fun publish(apk: File, versionCode: Int, sha256: String = sha256(apk)) {
        val entry = JSONObject().put("versionCode", versionCode).put("versionName", "0.$versionCode")
            .put("url", "https://updates.example/download/updates/${apk.name}").put("size", apk.length())
            .put("sha256", sha256).put("required", false)
            .put("notes", JSONObject().put("th", "แก้ไขข้อผิดพลาด").put("en", "Fixes").put("zh", "修复"))
        val manifest = JSONObject().put("schemaVersion", 1).put("packageName", "com.pelnoza.poshost")
            .put("publishedAt", "2026-12-18T00:00:00Z").put("channels", JSONObject().put("cashier", entry).put("waiter", entry))
        File(www, "manifest.json").writeText(manifest.toString())
    }

    /** The host's part: the installed package carries the release signer, and [versionCode]. */
    private fun installed(versionCode: Long) {
        // The release certificate is read back from the keystore so that the installed package's
        // signature matches the signed APKs.
        val cert = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, "changeit".toCharArray()) } }
            .getCertificate("release")
        // This mutates Robolectric's stored package info for the app itself, which then reports
        // this signer and version code as installed.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            signatures = arrayOf(Signature(cert.encoded))
            longVersionCode = versionCode
        }
    }

    private fun state(result: JSONObject) = result.getJSONObject("payload").getString("state")

    @Test
    fun checkDownloadResumeAndInstall() {
        installed(1)
        val apk = apk(2)
        publish(apk, 2)
        configure()
        launch()
        // Before any check the status is idle; the check then reports version 2 and the manifest's
        // notes per language.
        assertEquals("idle", state(invoke("getAppUpdateStatus")))
        val check = invoke("checkAppUpdate").getJSONObject("payload")
        assertEquals("available", check.getString("state"))
        assertEquals(2, check.getInt("remoteVersionCode"))
        assertEquals("修复", check.getJSONObject("notes").getString("zh"))

        // An interrupted download left half of the APK behind: the next try asks for the rest.
        val partial = File(app.cacheDir, "app-update/waiter-2.apk.part").apply { parentFile!!.mkdirs() }
        // Keeps the first half of the file: for a 10,000-byte APK, 5,000 bytes go into the .part
        // file, which the download is expected to complete.
        partial.writeBytes(apk.readBytes().copyOf(apk.length().toInt() / 2))
        assertEquals("verified", state(invoke("downloadAppUpdate")))
        // A 206 on the server's last logged request shows that the app asked for the remaining
        // range rather than the whole file.
        assertTrue(File(run, "access.log").readLines().last().contains("\"GET /download/updates/waiter-2.apk HTTP/1.1\" 206"))

        // Without the unknown-sources permission the app opens that settings screen; once installs
        // are allowed, the second attempt starts an ACTION_VIEW installer on a content URI.
        assertEquals("permission_required", invoke("installAppUpdate").getString("installState"))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals("installer_launched", invoke("installAppUpdate").getString("installState"))
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("content://com.pelnoza.poshost.updates/app-update/waiter-2.apk", installer.data.toString())
    }

    @Test
    fun downgradeAndWrongHashAreRefused() {
        // Installed 3 against published 2: the check fails with downgrade_refused rather than
        // offering the update.
        installed(3)
        publish(apk(2), 2)
        configure()
        launch()
        val downgrade = invoke("checkAppUpdate")
        assertEquals("update.failed", downgrade.getString("messageKey"))
        assertEquals("downgrade_refused", downgrade.getJSONObject("payload").getString("failure"))

        // Version 4 passes the check, but its published digest differs from the file's, so the
        // download fails and install reports UPDATE_NOT_VERIFIED.
        publish(apk(4), 4, sha256 = "0".repeat(64))
        assertEquals("available", state(invoke("checkAppUpdate")))
        assertEquals("hash_mismatch", invoke("downloadAppUpdate").getJSONObject("payload").getString("failure"))
        assertEquals("UPDATE_NOT_VERIFIED", invoke("installAppUpdate").getString("errorCode"))
    }
}
