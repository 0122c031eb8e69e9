/*
 * Unverified archives are rejected before permission is considered; only verified, permitted
 * archives launch the installer.
 */
package com.pelnoza.poshost.update

object ApkInstallPolicy {
    fun decide(verified: Boolean, canInstallPackages: Boolean): InstallAction = when {
        !verified -> InstallAction.REJECT_UNVERIFIED
        !canInstallPackages -> InstallAction.REQUEST_PERMISSION
        else -> InstallAction.LAUNCH_INSTALLER
    }
}
