/*
 * Sets up the base host activity as the waiter terminal profile, with no local core runtime.
 */
package com.pelnoza.poshost

class MainActivity : BaseHostActivity() {
    override val terminalAppProfile = TerminalAppProfile.WAITER
    override val localCoreRuntime: LocalCoreRuntime? = null
}
