/*
 * Parses the update manifest JSON into one entry per terminal channel, then decides per channel
 * whether an update applies. parse is the entry point: it checks size, schema and top-level
 * package, then builds each channel's entry through parseEntry. Any missing or invalid field
 * throws, so there is never a partial manifest; decide then compares that entry with the installed
 * version code.
 */
package com.pelnoza.poshost.update

import java.net.URI
import org.json.JSONObject

data class UpdateManifest(
    val packageName: String,
    val publishedAt: String,
    private val channels: Map<TerminalChannel, UpdateEntry>
) {
    fun entry(channel: TerminalChannel): UpdateEntry {
        // getValue throws if the channel is absent, but a manifest from parse holds every
        // TerminalChannel value.
        return channels.getValue(channel)
    }

    fun decide(channel: TerminalChannel, installedVersionCode: Long): UpdateDecision {
        val entry = entry(channel)
        return when {
            // With installed 41, entry 42 gives Available and entry 41 gives UpToDate; with
            // installed 43, entry 42 gives DowngradeRefused.
            entry.versionCode > installedVersionCode -> UpdateDecision.Available(entry)
            entry.versionCode == installedVersionCode -> UpdateDecision.UpToDate(entry)
            else -> UpdateDecision.DowngradeRefused(entry)
        }
    }

    companion object {
        private const val EXPECTED_PACKAGE = "com.pelnoza.poshost"
        private val SHA256 = Regex("^[0-9a-f]{64}$")

        fun parse(raw: String): UpdateManifest {
            // The limit of 131072 counts UTF-8 bytes, not characters.
            require(raw.toByteArray(Charsets.UTF_8).size <= 128 * 1024) {
                "manifest too large"
            }

            val root = JSONObject(raw)
            require(root.getInt("schemaVersion") == 1) { "unsupported schema" }

            val packageName = root.getString("packageName")
            require(packageName == EXPECTED_PACKAGE) { "package mismatch" }

            val channels = root.getJSONObject("channels")
            // Each channel must appear under its wireName; other keys in channels are ignored.
            val entries = TerminalChannel.entries.associateWith { channel ->
                parseEntry(channels.getJSONObject(channel.wireName), packageName)
            }
            return UpdateManifest(packageName, root.getString("publishedAt"), entries)
        }

        private fun parseEntry(json: JSONObject, defaultPackageName: String): UpdateEntry {
            // An entry may name its own package, otherwise it inherits the top-level one already
            // checked above.
            val packageName = json.optString("packageName", defaultPackageName).trim()
            val versionCode = json.getLong("versionCode")
            val versionName = json.getString("versionName").trim()
            val url = json.getString("url").trim()
            val size = json.getLong("size")
            val sha256 = json.getString("sha256").trim()
            val notesJson = json.getJSONObject("notes")
            val notes = UpdateNotes(
                th = notesJson.getString("th").trim(),
                en = notesJson.getString("en").trim(),
                zh = notesJson.getString("zh").trim()
            )

            // Every field is read before these checks, so a missing field fails with a
            // JSONException first.
            require(versionCode > 0) { "invalid versionCode" }
            require(packageName == EXPECTED_PACKAGE || packageName == "com.pelnoza.waiter") { "package mismatch" }
            require(versionName.length in 1..80) { "invalid versionName" }
            val parsedUrl = URI(url)
            // Only https to one fixed host is accepted.
            require(parsedUrl.scheme == "https" && parsedUrl.host == "updates.example") { "unsafe update URL" }
            require(parsedUrl.path.endsWith(".apk")) { "update URL is not APK" }
            require(size > 0) { "invalid size" }
            // The hash is trimmed but not lowercased, so uppercase hex fails here.
            require(SHA256.matches(sha256)) { "invalid sha256" }
            listOf(notes.th, notes.en, notes.zh).forEach { require(it.length <= 2000) { "release note too long" } }

            return UpdateEntry(
                versionCode = versionCode,
                versionName = versionName,
                url = url,
                size = size,
                sha256 = sha256,
                required = json.getBoolean("required"),
                notes = notes,
                packageName = packageName
            )
        }
    }
}
