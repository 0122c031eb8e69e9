/*
 * Holds a host, port, pin and token together as one immutable value.
 */
package com.pelnoza.poshost

data class WaiterPairingLink(
    val host: String,
    val port: Int,
    val pin: String,
    val token: String,
)
