package com.pelnoza.poshost

class MainActivity : BaseHostActivity() {
    private val terminalAppProfile = TerminalAppProfile.WAITER
    private var localCoreRuntime: LocalCoreRuntime? = null

    override fun getTerminalAppProfile(): TerminalAppProfile = terminalAppProfile

    override fun getLocalCoreRuntime(): LocalCoreRuntime? = localCoreRuntime
}
