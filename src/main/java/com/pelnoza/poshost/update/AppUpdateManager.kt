/*
 * Drives app updates in sequence: it fetches and parses a manifest, decides whether the role's
 * channel has a newer build, then downloads, verifies and stages the APK. Every public method
 * writes its outcome into the volatile state and also returns it, so other threads can observe the
 * latest step. stage expects an entry taken from a check result, along with the installed signer
 * fingerprint. Only a Verified state points at a finished file that passed every check.
 */
package com.pelnoza.poshost.update

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

class AppUpdateManager(
    cacheDir: File,
    private val transport: UpdateTransport,
    private val archiveInspector: ArchiveInspector,
    private val expectedPackageName: String = "com.pelnoza.poshost",
) {
    private val updateDir = File(cacheDir, "app-update")
    @Volatile var state: AppUpdateState = AppUpdateState.Idle
        private set

    /**
     * Any exception, including an unknown role or a package mismatch, ends as MANIFEST_INVALID
     * with its message.
     */
    fun check(manifestRaw: String, role: String, installedVersionCode: Long): AppUpdateState {
        state = try {
            val manifest = UpdateManifest.parse(manifestRaw)
            val channel = TerminalChannel.fromRole(role)
            // The package name is checked before any version decision, so a foreign package is
            // never reported as available.
            require(manifest.entry(channel).packageName == expectedPackageName) { "package mismatch" }
            when (val decision = manifest.decide(channel, installedVersionCode)) {
                is UpdateDecision.Available -> AppUpdateState.Available(channel, decision.entry)
                is UpdateDecision.UpToDate -> AppUpdateState.UpToDate(channel, decision.entry)
                is UpdateDecision.DowngradeRefused -> AppUpdateState.Failed(UpdateFailure.DOWNGRADE_REFUSED)
            }
        } catch (error: Exception) { AppUpdateState.Failed(UpdateFailure.MANIFEST_INVALID, error.message.orEmpty()) }
        return state
    }

    fun fetchAndCheck(manifestUrl: String, role: String, installedVersionCode: Long): AppUpdateState {
        // A 128 KiB limit is handed to the transport, and fetch errors become NETWORK without
        // parsing.
        val raw = try { transport.fetchText(manifestUrl, 128 * 1024) }
        catch (error: Exception) { state = AppUpdateState.Failed(UpdateFailure.NETWORK, error.message.orEmpty()); return state }
        return check(raw, role, installedVersionCode)
    }

    fun stage(entry: UpdateEntry, installedSignerSha256: String): AppUpdateState {
        if (!updateDir.exists() && !updateDir.mkdirs()) {
            state = AppUpdateState.Failed(UpdateFailure.STORAGE, "cannot create update directory")
            return state
        }
        // Any file name containing waiter maps to waiter, and all others map to cashier. For
        // example, version 42 of a waiter build stages as waiter-42.apk.part.
        val base = if (entry.fileName.contains("waiter")) "waiter" else "cashier"
        val partial = File(updateDir, "$base-${entry.versionCode}.apk.part")
        val final = File(updateDir, "$base-${entry.versionCode}.apk")
        // Partials for other builds are removed, while the one for this build is kept for reuse.
        updateDir.listFiles()?.forEach { if (it.name.endsWith(".part") && it != partial) it.delete() }
        // A partial longer than the expected size can never match, so it is discarded.
        if (partial.length() > entry.size) partial.delete()
        try {
            var lastError: Exception? = null
            // An already complete partial skips the download. Otherwise up to three attempts are
            // made, waiting 500 ms and then 1000 ms between them.
            if (partial.length() != entry.size) for (attempt in 0 until 3) {
                try {
                    transport.download(entry.url, partial) { received -> state = AppUpdateState.Downloading(entry, received) }
                    lastError = null
                    break
                } catch (error: Exception) {
                    lastError = error
                    if (attempt < 2) Thread.sleep(500L shl attempt)
                }
            }
            // After the last failed attempt the error is rethrown and reported as NETWORK by the
            // outer catch.
            lastError?.let { throw it }
            if (partial.length() != entry.size) return failAndDelete(partial, UpdateFailure.SIZE_MISMATCH)
            // The comparison is case-sensitive against lowercase hex, so the manifest hash must be
            // lowercase.
            if (sha256(partial) != entry.sha256) return failAndDelete(partial, UpdateFailure.HASH_MISMATCH)
            val archive = archiveInspector.inspect(partial)
            if (archive.packageName != expectedPackageName) return failAndDelete(partial, UpdateFailure.PACKAGE_MISMATCH)
            if (archive.versionCode != entry.versionCode) return failAndDelete(partial, UpdateFailure.VERSION_MISMATCH)
            // Unlike the hash check, the signer comparison ignores case.
            if (!archive.signerSha256.equals(installedSignerSha256, ignoreCase = true)) return failAndDelete(partial, UpdateFailure.SIGNER_MISMATCH)
            // An older staged copy of the same version is replaced.
            if (final.exists() && !final.delete()) return failAndDelete(partial, UpdateFailure.STORAGE)
            if (!partial.renameTo(final)) return failAndDelete(partial, UpdateFailure.STORAGE)
            state = AppUpdateState.Verified(entry, final)
            return state
        } catch (error: Exception) {
            // Inspection errors also land here as NETWORK, and in that case the partial file is
            // left in place.
            state = AppUpdateState.Failed(UpdateFailure.NETWORK, error.message.orEmpty())
            return state
        }
    }

    private fun failAndDelete(partial: File, reason: UpdateFailure): AppUpdateState.Failed {
        partial.delete(); val failed = AppUpdateState.Failed(reason); state = failed; return failed
    }

    /**
     * Streams the file in 64 KiB chunks, so large APKs are never held in memory.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { stream ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
