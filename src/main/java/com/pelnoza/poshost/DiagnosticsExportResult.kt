/*
 * Holds the written diagnostics file and its length in bytes.
 */
package com.pelnoza.poshost

import java.io.File

internal data class DiagnosticsExportResult(val file: File, val size: Long)
