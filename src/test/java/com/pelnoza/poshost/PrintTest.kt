/*
 * Exercises the print commands through the bridge and inspects the bitmaps that the bound printer
 * service received. printed checks each command's success fields and returns the latest image.
 * darkPixels counts pixels whose red channel is below 128, which measures ink in a region. The
 * tests cover images that grow as content is added, refusals with no printer or with empty data,
 * and QrEncoder on its own.
 */
package com.pelnoza.poshost

import android.graphics.Bitmap
import android.graphics.Color
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PrintTest : HostHarness() {

    /**
     * Counts the dark pixels in rows top until bottom; red below 128 counts as dark on a
     * black-and-white image.
     */
    private fun darkPixels(bitmap: Bitmap, top: Int = 0, bottom: Int = bitmap.height): Int =
        (top until bottom).sumOf { y -> (0 until bitmap.width).count { x -> Color.red(bitmap.getPixel(x, y)) < 128 } }

    private fun printed(command: String, payload: JSONObject): Bitmap {
        val result = invoke(command, payload)
        assertEquals(result.toString(), "print.ok", result.getString("messageKey"))
        assertTrue(result.getBoolean("printed"))
        val paper = paper.printed.last()
        // Every print is 384 dots wide, and the height in the result must equal the printed
        // image's.
        assertEquals(384, paper.width)
        assertEquals(paper.height, result.getInt("height"))
        return paper
    }

    @Test
    fun printCommandsRenderAndPrintOnTheBoundPrinter() {
        configure()
        launch()
        val item = JSONObject().put("name", "Pad Thai").put("qty", 2).put("unitPrice", "60").put("amount", "120")
            .put("modifiers", JSONArray().put("no peanuts"))
        val receipt = JSONObject().put("store", JSONObject().put("name", "PELNOZA").put("branch", "Siam"))
            .put("metas", JSONArray().put(JSONObject().put("label", "Table").put("value", "A3")))
            .put("items", JSONArray().put(item)).put("total", "120").put("paymentMethod", "cash")
        val plain = printed("printReceipt", receipt)
        val longer = printed("printReceipt", JSONObject(receipt.toString()).put("items", JSONArray().put(item).put(item)))
        assertTrue(longer.height > plain.height)
        val withQr = printed("printReceipt", JSONObject(receipt.toString()).put("qr", "https://pay.example/1"))
        // Adding a QR grows the receipt by at least its 240-dot image.
        assertTrue(withQr.height >= plain.height + 240)

        val tableQr = printed("printTableQr", JSONObject().put("data", "https://order.example/t/7").put("label", "T7"))
        val qrOnly = printed("printQr", JSONObject().put("data", "https://order.example/t/7"))
        assertTrue(tableQr.height > qrOnly.height)
        // The QR fills the lower part of the paper with dark and light modules alike.
        val qrArea = darkPixels(qrOnly, qrOnly.height - 360, qrOnly.height - 20).toDouble() / (340 * 384)
        assertTrue("$qrArea", qrArea in 0.2..0.7)

        val ticket = printed("printQueueTicket", JSONObject().put("number", "A12").put("info", "2 guests"))
        val ticketWithQr = printed("printQueueTicket", JSONObject().put("number", "A12").put("info", "2 guests").put("qr", "q:A12"))
        assertTrue(ticketWithQr.height >= ticket.height + 240)
        assertTrue(darkPixels(ticket) > 0)
        // paper.text collects the text sent to the printer, which must contain four newlines in a
        // row.
        assertTrue(paper.text.contains("\n\n\n\n"))
    }

    @Test
    fun printRefusals() {
        configure()
        // Launching without binding means print commands find no printer, while empty data is
        // refused with its own message key.
        launch(bindPrinter = false)
        val unbound = invoke("printQr", JSONObject().put("data", "x"))
        assertEquals("PRINTER_UNAVAILABLE", unbound.getString("errorCode"))
        assertEquals("printer.notBound", unbound.getString("messageKey"))
        assertEquals("print.qrEmpty", invoke("printQr", JSONObject()).getString("messageKey"))
        assertEquals("print.queueEmpty", invoke("printQueueTicket", JSONObject()).getString("messageKey"))
    }

    @Test
    fun qrEncoderGivesModulesOrNull() {
        val qr = QrEncoder.encode("https://order.example/t/7", 200)!!
        assertEquals(200, qr.width)
        // Between a fifth and four fifths of the pixels are dark: for 200 × 200, that is 8,000 to
        // 32,000 pixels, and the test expects null for empty data.
        assertTrue(darkPixels(qr) in 200 * 200 / 5..200 * 200 * 4 / 5)
        assertEquals(null, QrEncoder.encode("", 200))
    }
}
