package com.pelnoza.poshost.update

import java.io.File
import java.io.IOException

/**
 * Network abstraction used for fetching update data.
 */
interface UpdateTransport {
    /** Fetches a text body from [url], limited by [maxBytes]. Throws IOException on failure. */
    @Throws(IOException::class)
    fun fetchText(url: String, maxBytes: Int): String

    /** Downloads [url] into [target], reporting progress through [onProgress]. */
    fun download(url: String, target: File, onProgress: (Long) -> Unit)
}
