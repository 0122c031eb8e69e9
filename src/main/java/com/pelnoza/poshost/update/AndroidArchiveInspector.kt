/*
 * Reads the package name, version code and a SHA-256 fingerprint of the first signing certificate
 * from an APK file, or only the fingerprint for the running app. Both paths query PackageManager
 * with the same flags and share signerSha256. That method tries the newer signing info first, then
 * the older signature list, and for archives it finally reads the v1 JAR signature directly.
 */
package com.pelnoza.poshost.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.security.MessageDigest
import java.util.jar.JarFile

class AndroidArchiveInspector(private val context: Context) : ArchiveInspector {
    override fun inspect(apk: File): ArchiveInfo {
        val info = context.packageManager.getPackageArchiveInfo(apk.absolutePath, signatureFlags())
            ?: throw IllegalArgumentException("APK archive unreadable")
        // From P onward longVersionCode is used, which can exceed the int range of the older
        // field.
        val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        return ArchiveInfo(info.packageName, version, signerSha256(info, apk))
    }

    fun installedSignerSha256(): String {
        val info = context.packageManager.getPackageInfo(context.packageName, signatureFlags())
        return signerSha256(info)
    }

    /**
     * archive is passed only by inspect, so for the installed app there is no JAR fallback and
     * missing signatures throw.
     */
    private fun signerSha256(info: PackageInfo, archive: File? = null): String {
        val raw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Only the first signer is hashed, so with several signers the rest are ignored.
            info.signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray()
                ?: @Suppress("DEPRECATION") info.signatures?.firstOrNull()?.toByteArray()
        } else {
            @Suppress("DEPRECATION") info.signatures?.firstOrNull()?.toByteArray()
        } ?: archive?.let { readV1Signer(it) } ?: throw IllegalArgumentException("APK signer missing")
        // Gives lowercase hex with two digits per byte: 32 bytes become 64 characters.
        return MessageDigest.getInstance("SHA-256").digest(raw).joinToString("") { "%02x".format(it) }
    }

    private fun readV1Signer(apk: File): ByteArray {
        JarFile(apk, true).use { jar ->
            val entries = jar.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                // META-INF holds the signature files themselves, which carry no certificates, so
                // those entries are skipped.
                if (!entry.isDirectory && !entry.name.startsWith("META-INF/")) {
                    // An entry's certificates are only available once it has been read completely.
                    jar.getInputStream(entry).use { stream ->
                        val buffer = ByteArray(32 * 1024)
                        while (stream.read(buffer) >= 0) Unit
                    }
                    // Unsigned entries yield null here and the scan moves on, so the first signed
                    // entry's first certificate wins.
                    entry.certificates?.firstOrNull()?.encoded?.let { return it }
                }
            }
        }
        throw IllegalArgumentException("APK signer missing")
    }

    /**
     * From P onward both flags are requested so that the older signatures list is still filled for
     * the fallback.
     */
    private fun signatureFlags(): Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        @Suppress("DEPRECATION") (PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES)
    } else {
        @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    }
}
