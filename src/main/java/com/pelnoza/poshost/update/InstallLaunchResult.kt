/*
 * Three outcomes of trying to start the package installer for an update.
 */
package com.pelnoza.poshost.update

sealed interface InstallLaunchResult {
    data object InstallerLaunched : InstallLaunchResult
    data object PermissionRequired : InstallLaunchResult
    data object Rejected : InstallLaunchResult
}
