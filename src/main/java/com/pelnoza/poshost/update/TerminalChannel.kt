/*
 * Maps a role string, trimmed and lowercased, to an update channel, so " POS " gives CASHIER and
 * unknown roles throw; wireName keys the manifest's channels object.
 */
package com.pelnoza.poshost.update

enum class TerminalChannel(val wireName: String) {
    CASHIER("cashier"),
    WAITER("waiter");

    companion object {
        fun fromRole(role: String): TerminalChannel = when (role.trim().lowercase()) {
            "pos", "cashier" -> CASHIER
            "waiter" -> WAITER
            else -> throw IllegalArgumentException("unsupported terminal role")
        }
    }
}
