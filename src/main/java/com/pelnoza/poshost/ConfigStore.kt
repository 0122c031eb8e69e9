/*
 * Persists terminal connection settings in private shared preferences and derives role and URLs
 * from them. save checks and normalises input, then writes every key in one edit. The getters read
 * values back and treat blank strings as absent. The role comes from the stored role key when
 * there is one; otherwise it follows the self-host flag, then whether a host is set. The URL
 * helpers return fixed local addresses when self-hosting, and otherwise build http URLs from the
 * host and ports.
 */
package com.pelnoza.poshost

import android.content.Context
import java.net.URI

internal class ConfigStore(context: Context) {
  private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  fun isConfigured(): Boolean {
    // Any one of these counts, so settings saved without a role key still read as configured.
    return prefs.contains(KEY_TERMINAL_ROLE) || selfHost() || !host().isNullOrBlank()
  }

  fun isConfiguredFor(profile: TerminalAppProfile): Boolean =
      when (profile) {
        TerminalAppProfile.CASHIER -> {
          selfHost() || prefs.getString(KEY_TERMINAL_ROLE, null) == ROLE_POS
        }
        TerminalAppProfile.WAITER -> {
          // A missing role defaults to waiter here, so a host alone passes, but a stored pos role
          // fails even when a host is set.
          !host().isNullOrBlank() && prefs.getString(KEY_TERMINAL_ROLE, ROLE_WAITER) == ROLE_WAITER
        }
      }

  fun selfHost(): Boolean = prefs.getBoolean(KEY_SELF_HOST, false)

  fun terminalRole(): String {
    val stored = prefs.getString(KEY_TERMINAL_ROLE, null)
    if (stored != null) return stored
    // Self-host gives pos, a host gives waiter, and nothing stored also gives pos.
    return if (selfHost()) ROLE_POS else if (!host().isNullOrBlank()) ROLE_WAITER else ROLE_POS
  }

  /**
   * Every role except waiter maps to "cashier".
   */
  fun damoRole(): String = if (terminalRole() == ROLE_WAITER) ROLE_WAITER else "cashier"

  fun host(): String? = prefs.getString(KEY_HOST, null)?.trim()?.takeIf { it.isNotBlank() }

  fun uiPort(): Int = prefs.getInt(KEY_UI_PORT, DEFAULT_UI_PORT)

  fun lanPort(): Int = prefs.getInt(KEY_LAN_PORT, DEFAULT_LAN_PORT)

  fun storeNote(): String? =
      prefs.getString(KEY_STORE_NOTE, null)?.trim()?.takeIf { it.isNotBlank() }

  fun cloudBase(): String? =
      prefs.getString(KEY_CLOUD_BASE, null)?.trim()?.takeIf { it.isNotBlank() }

  fun licenseToken(): String? =
      prefs.getString(KEY_LICENSE_TOKEN, null)?.trim()?.takeIf { it.isNotBlank() }

  fun save(
      host: String,
      uiPort: Int?,
      lanPort: Int?,
      storeNote: String?,
      selfHost: Boolean = false,
      cloudBase: String? = null,
      licenseToken: String? = null,
      terminalRole: String? = null
  ): Boolean {
    // Roles other than pos or waiter are ignored; for example, "kiosk" with selfHost=false becomes
    // waiter.
    val role = terminalRole.takeIf { it == ROLE_POS || it == ROLE_WAITER }
        ?: if (selfHost) ROLE_POS else ROLE_WAITER
    val isSelfHost = role == ROLE_POS
    val normalizedHost = host.trim()
    // Only a non-pos role needs a valid host, so a pos terminal may save an empty host.
    if (!isSelfHost && !isValidHost(normalizedHost)) return false
    prefs
        .edit()
        .putString(KEY_TERMINAL_ROLE, role)
        .putBoolean(KEY_SELF_HOST, isSelfHost)
        .putString(KEY_HOST, normalizedHost)
        .putInt(KEY_UI_PORT, uiPort?.takeIf { it in 1..65535 } ?: DEFAULT_UI_PORT)
        .putInt(KEY_LAN_PORT, lanPort?.takeIf { it in 1..65535 } ?: DEFAULT_LAN_PORT)
        .putString(KEY_STORE_NOTE, storeNote?.trim())
        .putString(KEY_CLOUD_BASE, normalizeCloudBase(cloudBase))
        .putString(KEY_LICENSE_TOKEN, licenseToken?.trim()?.takeIf { it.isNotBlank() })
        .apply()
    return true
  }

  fun clear() {
    prefs.edit().clear().apply()
  }

  fun derivedStartUrl(): String? {
    // When self-hosting, the UI is served from bundled assets rather than from the host and UI
    // port.
    if (selfHost()) return SELF_HOST_UI_URL
    return host()?.let { "http://$it:${uiPort()}" }
  }

  fun derivedLanBaseUrl(): String? {
    // When self-hosting, the LAN base uses loopback and keeps the configured LAN port.
    if (selfHost()) return "http://127.0.0.1:${lanPort()}"
    return host()?.let { "http://$it:${lanPort()}" }
  }

  companion object {
    const val KEY_SELF_HOST = "self_host"
    const val SELF_HOST_UI_URL = "http://appassets.androidplatform.net/assets/posui/index.html"
    const val KEY_TERMINAL_ROLE = "terminal_role"
    const val KEY_HOST = "core_host"
    const val KEY_UI_PORT = "ui_port"
    const val KEY_LAN_PORT = "lan_port"
    const val KEY_STORE_NOTE = "store_note"
    const val KEY_CLOUD_BASE = "cloud_base"
    const val KEY_LICENSE_TOKEN = "license_token"
    const val TEST_LICENSE_ASSET = "test_store_license.token"
    const val DEFAULT_UI_PORT = 9200
    const val DEFAULT_LAN_PORT = 9275
    const val DEFAULT_CLOUD_PORT = 9090
    const val ROLE_POS = "pos"
    const val ROLE_WAITER = "waiter"
    private const val PREFS_NAME = "pelnoza_poshost_config"

    fun isValidHost(host: String): Boolean {
      val clean = host.trim()
      if (clean.isEmpty()) return false
      if (clean.contains(" ") || clean.contains("/") || clean.contains(":")) return false
      // Only letters, digits, dots and hyphens are allowed, with no leading or trailing dot and no
      // leading hyphen.
      return clean.matches(Regex("^[A-Za-z0-9.-]+$")) &&
          !clean.startsWith(".") &&
          !clean.endsWith(".") &&
          !clean.startsWith("-")
    }

    fun normalizeCloudBase(raw: String?): String? {
      // Full-width characters (e.g. typed with an IME) are folded to their ASCII forms.
      val clean =
          raw
              ?.map {
                when (it) {
                  '\u3000' -> ' '
                  in '\uFF01'..'\uFF5E' -> it - 0xFEE0
                  else -> it
                }
              }
              ?.joinToString("")
              ?.trim()
              ?.takeIf { it.isNotBlank() } ?: return null
      val scheme = Regex("^https?://", RegexOption.IGNORE_CASE).find(clean) ?: return clean
      return scheme.value.lowercase() + clean.substring(scheme.range.last + 1)
    }

    fun isValidCloudBase(raw: String?): Boolean {
      val normalized = normalizeCloudBase(raw) ?: return false
      return try {
        // A URISyntaxException from a malformed value is caught below and yields false; the check
        // also rejects user info and a missing host.
        val uri = URI(normalized)
        (uri.scheme?.lowercase() == "http" || uri.scheme?.lowercase() == "https") &&
            !uri.host.isNullOrBlank() &&
            uri.userInfo == null
      } catch (_: Exception) {
        false
      }
    }
  }
}
