/*
 * Turns an update state into one of three outcomes: a settings screen for install permission, a
 * system install prompt, or a rejection. Below Android O the per-app unknown-sources check does
 * not exist, so permission counts as granted there.
 */
package com.pelnoza.poshost.update

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider

/** Android-facing installer: asks for the unknown-sources permission or opens the system installer on a content:// URI. */
class ApkInstaller(private val activity: Activity) {
    fun launch(state: AppUpdateState): InstallLaunchResult {
        // Any state other than Verified returns Rejected without starting an activity.
        val verified = state as? AppUpdateState.Verified ?: return InstallLaunchResult.Rejected
        val allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            activity.packageManager.canRequestPackageInstalls()
        // The cast has already established verification, so true is passed.
        return when (ApkInstallPolicy.decide(true, allowed)) {
            InstallAction.REQUEST_PERMISSION -> {
                activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
                // The installer is not opened here, so launch must be called again once the user
                // grants permission.
                InstallLaunchResult.PermissionRequired
            }
            InstallAction.LAUNCH_INSTALLER -> {
                // getUriForFile throws unless a FileProvider with this authority is configured to
                // cover the file's directory.
                val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updates", verified.apk)
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // The read grant lets the installer open the content URI, and NEW_TASK starts
                    // it in its own task.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                activity.startActivity(intent)
                InstallLaunchResult.InstallerLaunched
            }
            InstallAction.REJECT_UNVERIFIED -> InstallLaunchResult.Rejected
        }
    }
}
