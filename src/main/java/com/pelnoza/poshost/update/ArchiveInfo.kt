/*
 * Carries the package name, version code and signer digest that inspecting an APK returns.
 */
package com.pelnoza.poshost.update

data class ArchiveInfo(
    val packageName: String,
    val versionCode: Long,
    val signerSha256: String,
)
