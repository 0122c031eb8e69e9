/*
 * Specialises the base config activity with the waiter terminal profile.
 */
package com.pelnoza.poshost

class ConfigActivity : BaseConfigActivity() {
    override val terminalAppProfile: TerminalAppProfile = TerminalAppProfile.WAITER
}
