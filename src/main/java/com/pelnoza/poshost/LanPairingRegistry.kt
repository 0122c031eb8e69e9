package com.pelnoza.poshost

import org.json.JSONArray
import org.json.JSONObject

class LanPairingRegistry(
    private val read: () -> String,
    private val write: (String) -> Unit,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    fun startSession(pin: String, token: String, host: String, port: Int): JSONObject {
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
        return JSONObject()
            .put("host", host)
            .put("port", port)
            .put("expiresAt", root.getJSONObject("session").getLong("expiresAt"))
    }

    fun configure(input: JSONObject): JSONObject {
        val peerId = input.optString("peerId").trim()
        val role = input.optString("role").trim()
        val host = input.optString("host").trim()
        val port = input.optInt("port", 9275)
        val status = input.optString("status", "approved")

        require(peerId.isNotBlank())
        require(host.isNotBlank())
        require(port in 1..65535)
        require(role in setOf("waiterTerminal", "", "customerDisplay"))
        require(status in setOf("pending_approval", "approved", "revoked"))

        val root = root()
        val peers = root.optJSONArray("peers") ?: JSONArray()
        val nextPeers = JSONArray()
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
            copy.put(JSONObject(peers.getJSONObject(index).toString()))
        }
        return JSONObject().put("peers", copy)
    }

    private fun root(): JSONObject {
        return runCatching {
            read().takeIf(String::isNotBlank)?.let(::JSONObject) ?: JSONObject().put("peers", JSONArray())
        }.getOrElse {
            JSONObject().put("peers", JSONArray())
        }
    }

    private fun persist(json: JSONObject) {
        write(json.toString())
    }
}
