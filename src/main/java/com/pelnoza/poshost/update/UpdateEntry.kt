/*
 * One validated channel release, as built by the manifest parser.
 */
package com.pelnoza.poshost.update

import java.net.URI

data class UpdateEntry(
    val versionCode: Long,
    val versionName: String,
    val url: String,
    val size: Long,
    val sha256: String,
    val required: Boolean,
    val notes: UpdateNotes,
    val packageName: String = "com.pelnoza.poshost"
) {
    /**
     * Last segment of the URL path, so a path ending "/pos-42.apk" gives "pos-42.apk"; a malformed
     * URL throws here.
     */
    val fileName: String = URI(url).path.substringAfterLast('/')
}
