/*
 * Turns text into a square, black-and-white QR bitmap with ZXing's QRCodeWriter, and returns null
 * instead of throwing when encoding or bitmap creation fails.
 */
package com.pelnoza.poshost

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Encodes text as a square QR bitmap with ZXing; null when it cannot be encoded.
 */
object QrEncoder {
    /**
     * The bitmap takes the matrix's own width and height, and any exception maps to null.
     */
    fun encode(data: String, size: Int): Bitmap? = try {
        val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1)
        val matrix = QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, size, size, hints)
        // The pixel array is row-major: index i is column i % width and row i / width.
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix[i % matrix.width, i / matrix.width]) Color.BLACK else Color.WHITE
        }
        Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    } catch (e: Exception) {
        null
    }
}
