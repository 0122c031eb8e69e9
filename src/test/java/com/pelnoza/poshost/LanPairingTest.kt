/*
 * Checks the LAN pairing commands against FakeLanCore, a loopback server that answers canned
 * bodies per method and path and records each request. The app's LAN port is configured to point
 * at that server. The tests cover opening a pairing session, configuring a peer, listing peers
 * live and then from cache once the core is closed, and how selectLanIpv4 ranks candidate
 * addresses.
 */
package com.pelnoza.poshost

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LanPairingTest : HostHarness() {

    /**
     * Builds the peer object the core returns; host can be set empty to produce a peer the app
     * must refuse.
     */
    private fun peer(id: String, status: String = "approved", host: String = "10.0.0.7") =
        JSONObject().put("peerId", id).put("role", "waiterTerminal").put("host", host).put("port", 9275)
            .put("name", id).put("status", status)

    private fun ids(result: JSONObject): List<String> = result.getJSONObject("payload").getJSONArray("peers")
        .let { peers -> (0 until peers.length()).map { peers.getJSONObject(it).getString("peerId") } }

    @Test
    fun startLanPairingOpensASessionOnTheCore() {
        FakeLanCore().use { core ->
            core.answers["POST /lan/pairing/session"] = 200 to "{}"
            configure(core.port)
            launch()
            val pairing = JSONObject().put("pin", "4821").put("token", "abcdefghijkl")
            val started = invoke("startLanPairing", pairing)
            val lanHost = currentLanIpv4()
            // Without a LAN IPv4 on the machine the command has no address to give, so only that
            // refusal is checked.
            if (lanHost == null) {
                assertEquals("LAN_ADDRESS_UNAVAILABLE", started.getString("errorCode"))
            } else {
                assertEquals(lanHost, started.getJSONObject("payload").getString("host"))
                assertTrue(core.requests.single().contains("\"pin\":\"4821\""))
                // A two-digit pin is refused. Copying pairing through its JSON string leaves the
                // first payload unchanged.
                val refused = invoke("startLanPairing", JSONObject(pairing.toString()).put("pin", "12"))
                assertEquals("LAN_PAIRING_FAILED", refused.getString("errorCode"))
            }
        }
    }

    @Test
    fun configureAndListPeersAgainstTheCore() {
        FakeLanCore().use { core ->
            core.answers["POST /lan/pairing/peers/waiter-1"] = 200 to peer("waiter-1").toString()
            // The core answers 200 here, yet the empty host makes configureLanPeer fail.
            core.answers["POST /lan/pairing/peers/waiter-bad"] = 200 to peer("waiter-bad", host = "").toString()
            core.answers["GET /lan/pairing/peers"] = 200 to JSONObject().put("peers", JSONArray().put(peer("waiter-2", "pending_approval"))).toString()
            configure(core.port)
            launch()
            val configured = invoke("configureLanPeer", JSONObject().put("peerId", "waiter-1").put("status", "approved"))
            assertEquals("lan.peerConfigured", configured.getString("messageKey"))
            // The body sent to the core holds only the status, while the peer id travels in the
            // path.
            assertTrue(core.requests.first().contains("{\"status\":\"approved\"}"))
            // "nobody" has no canned answer, so the core replies 404.
            assertEquals("LAN_PEER_CONFIG_FAILED", invoke("configureLanPeer", JSONObject().put("peerId", "nobody")).getString("errorCode"))
            assertEquals("LAN_PEER_CONFIG_FAILED", invoke("configureLanPeer", JSONObject().put("peerId", "waiter-bad")).getString("errorCode"))

            val live = invoke("listLanPeers")
            assertEquals("lan.peersReady", live.getString("messageKey"))
            // The core lists only waiter-2, yet the result starts with the configured waiter-1, so
            // live results include configured peers. After close, the cache holds only waiter-1.
            assertEquals(listOf("waiter-1", "waiter-2"), ids(live))
            core.close()
            val cached = invoke("listLanPeers")
            assertEquals("lan.peersCached", cached.getString("messageKey"))
            assertEquals(listOf("waiter-1"), ids(cached))
        }
    }

    @Test
    fun lanAddressRanksPrivateRanges() {
        // 192.168 ranks above 172.16–31, which ranks above 10, and public addresses are never
        // chosen.
        assertEquals("192.168.1.9", selectLanIpv4(listOf("8.8.8.8", "10.1.2.3", "192.168.1.9", "172.20.0.1")))
        assertEquals("172.20.0.1", selectLanIpv4(listOf("10.1.2.3", "172.20.0.1")))
        assertEquals("10.1.2.3", selectLanIpv4(listOf("10.1.2.3", "1.2.3.4")))
        // 172.32 lies outside 172.16–31, 192.0.2 is not 192.168, and "10.1.2" has only three
        // parts, so none qualify.
        assertNull(selectLanIpv4(listOf("172.32.0.1", "192.0.2.2", "10.1.2")))
    }
}
