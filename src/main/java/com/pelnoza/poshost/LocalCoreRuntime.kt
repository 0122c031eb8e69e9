/*
 * Abstracts a local core that the host can probe for availability or load errors, start with seed
 * data, and sync.
 */
package com.pelnoza.poshost

interface LocalCoreRuntime {
    fun isAvailable(): Boolean
    fun isSyncEnabled(): Boolean
    fun loadError(): Throwable?
    fun startCore(
        dbPath: String,
        port: Int,
        cloudBase: String,
        licenseToken: String,
        seedMenuJson: String,
        seedCashierJson: String,
    )
    fun triggerSync(): Boolean
}
