/*
 * Models each stage of an app update as one sealed state, covering idle, per-channel check
 * results, download progress, a downloaded APK file and a failure with its reason.
 */
package com.pelnoza.poshost.update

import java.io.File

sealed interface AppUpdateState {
    data object Idle : AppUpdateState

    data class UpToDate(
        val channel: TerminalChannel,
        val entry: UpdateEntry,
    ) : AppUpdateState

    data class Available(
        val channel: TerminalChannel,
        val entry: UpdateEntry,
    ) : AppUpdateState

    data class Downloading(
        val entry: UpdateEntry,
        val bytes: Long,
    ) : AppUpdateState

    data class Verified(
        val entry: UpdateEntry,
        val apk: File,
    ) : AppUpdateState

    data class Failed(
        val reason: UpdateFailure,
        val detail: String = "",
    ) : AppUpdateState
}
