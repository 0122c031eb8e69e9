package com.pelnoza.poshost

/**
 * Cashier = รัน local core · Waiter = ไม่รัน local core
 */
enum class TerminalAppProfile(
    val damoRole: String,
    val runsLocalCore: Boolean,
) {
    /**
     * Only the cashier profile runs the local core.
     */
    CASHIER(damoRole = "cashier", runsLocalCore = true),
    WAITER(damoRole = "waiter", runsLocalCore = false),
}
