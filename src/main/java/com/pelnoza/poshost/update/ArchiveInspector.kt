/*
 * Abstracts reading an APK file into its package, version and signer details.
 */
package com.pelnoza.poshost.update

import java.io.File

interface ArchiveInspector {
    fun inspect(apk: File): ArchiveInfo
}
