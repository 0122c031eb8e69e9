/*
 * Enumerates three install outcomes: launching the installer, requesting permission, or rejecting
 * as unverified.
 */
package com.pelnoza.poshost.update

enum class InstallAction {
    LAUNCH_INSTALLER,
    REQUEST_PERMISSION,
    REJECT_UNVERIFIED,
}
