/*
 * Keeps one JSON document holding a pairing session and a peer list, and adds standalone helpers
 * for LAN addresses, waiter pairing links and peer list merging. The injected read and write
 * callbacks own the storage. Each registry call re-reads the whole document through root(),
 * changes it, and writes it all back through persist(). selectLanIpv4 ranks private IPv4 strings,
 * and currentLanIpv4 supplies it with the device's interface addresses.
 */
package com.pelnoza.poshost

import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URI
import java.net.URLDecoder
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject

/**
 * nowMillis defaults to the system clock and supplies each expiry and lastSeenAt value the
 * registry writes.
 */
class LanPairingRegistry(
    private val read: () -> String,
    private val write: (String) -> Unit,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    fun startSession(pin: String, token: String, host: String, port: Int): JSONObject {
        // PIN must be 4 to 6 digits and the token at least 12 characters, or require throws before
        // anything is stored.
        require(Regex("^[0-9]{4,6}$").matches(pin))
        require(token.length >= 12)

        val root = root()
        root.put(
            "session",
            JSONObject()
                .put("pin", pin)
                .put("token", token)
                .put("host", host)
                .put("port", port)
                .put("expiresAt", nowMillis() + 10 * 60 * 1000),
        )
        persist(root)
        // The result carries host, port and expiry but not the pin or token.
        return JSONObject()
            .put("host", host)
            .put("port", port)
            .put("expiresAt", root.getJSONObject("session").getLong("expiresAt"))
    }

    fun configure(input: JSONObject): JSONObject {
        val peerId = input.optString("peerId").trim()
        val role = input.optString("role").trim()
        val host = input.optString("host").trim()
        val port = input.optInt("port", ConfigStore.DEFAULT_LAN_PORT)
        // A missing status counts as "approved", and a missing port uses DEFAULT_LAN_PORT.
        val status = input.optString("status", "approved")

        require(peerId.isNotBlank())
        require(host.isNotBlank())
        require(port in 1..65535)
        // The empty string is an accepted role, so a peer can be stored without one.
        require(role in setOf("waiterTerminal", "", "customerDisplay"))
        require(status in setOf("pending_approval", "approved", "revoked"))

        val root = root()
        val peers = root.optJSONArray("peers") ?: JSONArray()
        val nextPeers = JSONArray()
        // Every peer except one with the same peerId is kept, so configuring "a" twice leaves one
        // entry, the newer one, at the end.
        for (index in 0 until peers.length()) {
            val peer = peers.getJSONObject(index)
            if (peer.optString("peerId") != peerId) {
                nextPeers.put(peer)
            }
        }

        val peer = JSONObject()
            .put("peerId", peerId)
            .put("role", role)
            .put("host", host)
            .put("port", port)
            .put("name", input.optString("name", peerId))
            .put("status", status)
            .put("connectionStatus", if (status == "approved") "online" else "offline")
            .put("lastSeenAt", nowMillis())
        nextPeers.put(peer)
        root.put("peers", nextPeers)
        persist(root)
        return peer
    }

    fun list(): JSONObject {
        val peers = root().optJSONArray("peers") ?: JSONArray()
        val copy = JSONArray()
        for (index in 0 until peers.length()) {
            // Each peer is rebuilt from its JSON text, so edits to the returned objects do not
            // reach the parsed root.
            copy.put(JSONObject(peers.getJSONObject(index).toString()))
        }
        return JSONObject().put("peers", copy)
    }

    private fun root(): JSONObject {
        return runCatching {
            // Blank storage, or text that fails to parse, yields an empty peer list, which the
            // next persist then writes over.
            read().takeIf(String::isNotBlank)?.let(::JSONObject) ?: JSONObject().put("peers", JSONArray())
        }.getOrElse {
            JSONObject().put("peers", JSONArray())
        }
    }

    private fun persist(json: JSONObject) {
        write(json.toString())
    }
}

fun selectLanIpv4(addresses: Iterable<String>): String? {
    return addresses.mapNotNull { address ->
        val parts = address.split('.').mapNotNull(String::toIntOrNull)
        // Non-numeric parts are dropped before counting, so "10.0.x.1" has three parts and is
        // rejected.
        if (parts.size != 4) return@mapNotNull null
        val isPrivate = parts[0] == 10 || (parts[0] == 172 && parts[1] in 16..31) || (parts[0] == 192 && parts[1] == 168)
        if (isPrivate) address else null
    }.maxByOrNull { address ->
        when {
            address.startsWith("192.168.") -> 3
            address.startsWith("172.") -> 2
            else -> 1
        }
    }
}

fun currentLanIpv4(): String? {
    return runCatching {
        val addresses = buildList<String> {
            for (networkInterface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Down and loopback interfaces are skipped; any exception makes the function
                // return null.
                if (!networkInterface.isUp || networkInterface.isLoopback) continue
                for (address in Collections.list(networkInterface.inetAddresses)) {
                    if (address is Inet4Address) add(address.hostAddress.orEmpty())
                }
            }
        }
        selectLanIpv4(addresses)
    }.getOrNull()
}

fun parseWaiterPairingLink(raw: String?): WaiterPairingLink? {
    return runCatching {
        val uri = URI(raw ?: return null)
        if (uri.scheme != "pelnoza" || uri.host != "pair" || uri.path != "/waiter") return null
        val params = uri.rawQuery.orEmpty().split('&').mapNotNull { pair ->
            val parts = pair.split('=', limit = 2)
            // Pairs without '=' are dropped, and for duplicate keys toMap keeps the last value.
            if (parts.size != 2) null else URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts[1], "UTF-8")
        }.toMap()
        val host = params["host"].orEmpty()
        val port = params["port"]?.toIntOrNull() ?: ConfigStore.DEFAULT_LAN_PORT
        val pin = params["pin"].orEmpty()
        val token = params["token"].orEmpty()
        // Same PIN and token rules as startSession, plus a host check.
        if (!ConfigStore.isValidHost(host) || port !in 1..65535 || !Regex("^[0-9]{4,6}$").matches(pin) || token.length < 12) return null
        WaiterPairingLink(host, port, pin, token)
    }.getOrNull()
}

fun mergeLanPeerLists(cached: JSONObject, live: JSONObject): JSONObject {
    val byId = linkedMapOf<String, JSONObject>()
    fun add(input: JSONObject) {
        val peers = input.optJSONArray("peers") ?: JSONArray()
        for (index in 0 until peers.length()) {
            val peer = peers.getJSONObject(index)
            val peerId = peer.optString("peerId")
            if (peerId.isNotBlank()) byId[peerId] = peer
        }
    }
    add(cached)
    // Live is added after cached, so a peerId in both takes the live object but keeps its cached
    // position; blank ids are dropped.
    add(live)
    return JSONObject().put("peers", JSONArray(byId.values.toList()))
}
