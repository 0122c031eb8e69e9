/*
 * Implements the update transport over HttpURLConnection: text responses are buffered in memory
 * under a caller-given cap, and APK downloads stream to a file and can resume. Both paths go
 * through open, which accepts only one fixed HTTPS host, turns off redirects and rejects any
 * status but 200 or 206. A download resumes from the current file length and appends only on a 206
 * with a matching Content-Range; otherwise it overwrites the file.
 */
package com.pelnoza.poshost.update

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class HttpsUpdateTransport : UpdateTransport {
    override fun fetchText(url: String, maxBytes: Int): String {
        val connection = open(url)
        return connection.useConnection {
            connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The check runs before the write, so the buffer never exceeds maxBytes; with
                    // maxBytes 10 and 8 bytes held, a 3-byte read throws.
                    require(output.size() + read <= maxBytes) { "response too large" }
                    output.write(buffer, 0, read)
                }
                output.toByteArray().toString(Charsets.UTF_8)
            }
        }
    }

    override fun download(url: String, target: File, onProgress: (Long) -> Unit) {
        // A missing target file has length 0, so the download starts fresh and sends no Range
        // header.
        val startOffset = target.length()
        val connection = open(url, requestOffset = startOffset.takeIf { it > 0L })
        connection.useConnection {
            // Append to the partial file only when the server honoured the Range request.
            val resumed = startOffset > 0L && connection.responseCode == HttpURLConnection.HTTP_PARTIAL
            // Counts total bytes in the file, starting at the resumed offset, so progress and the
            // size cap cover the whole APK.
            var expected = if (resumed) startOffset else 0L
            if (resumed) {
                val (start, total) =
                    parseContentRange(connection.getHeaderField("Content-Range"))
                // The server must resume at exactly our offset and report a total inside the cap.
                require(start == startOffset && total in 1..MAX_APK_BYTES) { "invalid Content-Range" }
            }
            val declared = connection.contentLengthLong
            // declared covers only this body, so adding expected bounds the final file size; an
            // unknown length of -1 fails here.
            require(declared in 1..MAX_APK_BYTES && declared + expected <= MAX_APK_BYTES) {
                "invalid APK content length"
            }
            connection.inputStream.use { input ->
                FileOutputStream(target, resumed).buffered(256 * 1024).use { output ->
                    val buffer = ByteArray(256 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        expected += read
                        // Checked on every read as well, since the body may run longer than the
                        // declared length.
                        require(expected <= MAX_APK_BYTES) { "APK too large" }
                        output.write(buffer, 0, read)
                        onProgress(expected)
                    }
                }
            }
        }
    }

    private fun open(raw: String, requestOffset: Long? = null): HttpURLConnection {
        val url = URL(raw)
        require(url.protocol == "https" && url.host == "updates.example") { "unsafe update origin" }
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 45_000
        // With redirects off, a 3xx fails the status check instead of reaching a host other than
        // the checked one.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty(
            "Accept",
            "application/json, application/vnd.android.package-archive",
        )
        // Asking for identity keeps the body length equal to the bytes written, which the size
        // checks rely on.
        connection.setRequestProperty("Accept-Encoding", "identity")
        connection.setRequestProperty("Connection", "keep-alive")
        requestOffset?.let { offset ->
            connection.setRequestProperty("Range", "bytes=$offset-")
        }
        try {
            connection.connect()
            // Any other status throws, and the connection is closed here, since the caller never gets it.
            require(
                connection.responseCode == HttpURLConnection.HTTP_OK ||
                    connection.responseCode == HttpURLConnection.HTTP_PARTIAL
            ) {
                "HTTP ${connection.responseCode}"
            }
        } catch (t: Throwable) {
            connection.disconnect()
            throw t
        }
        return connection
    }

    internal fun parseContentRange(raw: String?): Pair<Long, Long> {
        val match = raw?.trim()?.let { CONTENT_RANGE.matchEntire(it) }
            ?: throw IllegalArgumentException("missing Content-Range")
        val start = match.groupValues[1].toLong()
        val end = match.groupValues[2].toLong()
        val total = match.groupValues[3].toLong()
        // For example, bytes 100-199/500 gives (100, 500), while an end equal to or past the total
        // is rejected.
        require(start <= end && end < total) { "invalid Content-Range" }
        return start to total
    }

    /**
     * Runs block and always disconnects afterwards, even when block throws.
     */
    private inline fun <T> HttpURLConnection.useConnection(block: (HttpURLConnection) -> T): T =
        try {
            block(this)
        } finally {
            disconnect()
        }

    companion object {
        /**
         * 256 MiB cap on any APK, resumed bytes included.
         */
        private const val MAX_APK_BYTES = 268_435_456L

        private val CONTENT_RANGE =
            Regex("""bytes (\d+)-(\d+)/(\d+)""")
    }
}
