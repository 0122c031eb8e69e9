/*
 * Builds a printable bitmap in two passes. First it collects blocks, each of which knows its
 * height and how to draw itself from its own top. It then sizes the bitmap to their summed height
 * plus margins and draws them one under another. render chooses the blocks by Kind: the store name
 * and heading are shared, then come item rows for a receipt, a large number for a queue ticket or
 * a big label for a table QR. Text goes through StaticLayout so that long strings wrap within the
 * content width, and a null from the injected QR function drops only that block.
 */
package com.pelnoza.poshost

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

/**
 * Draws a receipt, queue ticket or table QR as one bitmap for a 58 mm thermal roll (384 dots wide),
 * black on white, as tall as its content. QR images come from [qr].
 */
class ReceiptRenderer(private val qr: (data: String, width: Int, height: Int) -> Bitmap?) {

    /**
     * The kind decides which blocks follow the store name and heading; fields that belong to other
     * kinds are ignored.
     */
    enum class Kind { RECEIPT, QUEUE_TICKET, TABLE_QR }

    data class Store(
        val name: String,
        val branch: String? = null,
        val address: String? = null,
        val phone: String? = null,
    )

    data class Meta(val label: String, val value: String)

    data class Line(
        val name: String,
        val qty: String,
        val unitPrice: String,
        val amount: String,
        val modifiers: List<String> = emptyList(),
    )

    data class Summary(val label: String, val amount: String, val bold: Boolean = false)

    /**
     * One flat shape serves all three kinds, and render reads only the fields that match kind, so
     * queueNumber on a RECEIPT, for instance, is never drawn.
     */
    data class Receipt(
        val kind: Kind,
        val store: Store,
        val metas: List<Meta> = emptyList(),
        val lines: List<Line> = emptyList(),
        val summaries: List<Summary> = emptyList(),
        val paidLines: List<Summary> = emptyList(),
        val payment: String? = null,
        val qrContent: String? = null,
        val footer: String? = null,
        val heading: String? = null,
        val queueNumber: String? = null,
        val queueSubtitle: String? = null,
        val queueWaiting: String? = null,
        val queueEstimated: String? = null,
        val queueAtTime: String? = null,
        val tableLabel: String? = null,
        val tableSubtitle: String? = null,
    )

    /** One piece of the paper: its height, and how it draws itself with its top at 0. */
    private class Block(val height: Int, val draw: (Canvas) -> Unit)

    fun render(receipt: Receipt): Bitmap {
        val blocks = mutableListOf<Block>()
        blocks += text(receipt.store.name, 32f, Layout.Alignment.ALIGN_CENTER, bold = true)
        receipt.heading?.let { blocks += text(it, 26f, Layout.Alignment.ALIGN_CENTER, bold = true) }
        when (receipt.kind) {
            Kind.RECEIPT -> receiptBlocks(receipt, blocks)
            Kind.QUEUE_TICKET -> {
                // Each null field adds no block, so a ticket carries only the parts that were
                // given.
                receipt.queueNumber?.let { blocks += text(it, 120f, Layout.Alignment.ALIGN_CENTER, bold = true) }
                receipt.queueSubtitle?.let { blocks += text(it, 24f, Layout.Alignment.ALIGN_CENTER) }
                receipt.queueWaiting?.let { blocks += row("Waiting", it, 22f) }
                receipt.queueEstimated?.let { blocks += row("Estimated", it, 22f) }
                receipt.queueAtTime?.let { blocks += row("Time", it, 22f) }
                // A QR the encoder cannot make is skipped rather than failing, so the ticket still
                // renders.
                receipt.qrContent?.let { qrBlock(it, 240)?.let(blocks::add) }
                receipt.footer?.let { blocks += text(it, 20f, Layout.Alignment.ALIGN_CENTER) }
            }
            Kind.TABLE_QR -> {
                receipt.tableLabel?.let { blocks += text(it, 64f, Layout.Alignment.ALIGN_CENTER, bold = true) }
                receipt.tableSubtitle?.let { blocks += text(it, 22f, Layout.Alignment.ALIGN_CENTER) }
                // The table QR spans the full 368-dot content width, while receipts and tickets
                // use 240 dots.
                receipt.qrContent?.let { qrBlock(it, CONTENT_WIDTH)?.let(blocks::add) }
            }
        }
        /**
         * The height is the content plus top and bottom margins: blocks of 40, 30 and 18 dots give
         * 16 + 88 = 104 rows at the fixed 384-dot width.
         */
        val bitmap = Bitmap.createBitmap(WIDTH, MARGIN * 2 + blocks.sumOf { it.height }, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        /**
         * A single translate by MARGIN offsets every block. save/restore undoes any move a block
         * makes inside itself (row shifts right for its value), so the only lasting move is down
         * by that block's height.
         */
        canvas.translate(MARGIN.toFloat(), MARGIN.toFloat())
        for (block in blocks) {
            canvas.save()
            block.draw(canvas)
            canvas.restore()
            canvas.translate(0f, block.height.toFloat())
        }
        return bitmap
    }

    /**
     * Order is store details, divider, metas, items, totals, payment, QR and footer; the dividers
     * after metas and items appear only when those lists are non-empty.
     */
    private fun receiptBlocks(receipt: Receipt, blocks: MutableList<Block>) {
        with(receipt.store) {
            listOfNotNull(branch, address, phone).forEach { blocks += text(it, 20f, Layout.Alignment.ALIGN_CENTER) }
        }
        blocks += divider()
        receipt.metas.forEach { blocks += row(it.label, it.value, 20f) }
        if (receipt.metas.isNotEmpty()) blocks += divider()
        for (line in receipt.lines) {
            blocks += row(line.name, line.amount, 22f)
            // Empty parts are dropped before joining: qty "2" and unitPrice "60" give "2 × 60", an
            // empty qty gives just "60", and both empty add no line.
            val price = listOf(line.qty, line.unitPrice).filter { it.isNotEmpty() }.joinToString(" × ")
            if (price.isNotEmpty()) blocks += text("  $price", 20f)
            line.modifiers.forEach { blocks += text("  + $it", 20f) }
        }
        if (receipt.lines.isNotEmpty()) blocks += divider()
        // Bold summaries also grow from 22 to 26 px, while paidLines stay at 22 px whatever bold
        // says.
        receipt.summaries.forEach { blocks += row(it.label, it.amount, if (it.bold) 26f else 22f, it.bold) }
        receipt.paidLines.forEach { blocks += row(it.label, it.amount, 22f, it.bold) }
        receipt.payment?.let { blocks += row("Payment", it, 22f) }
        receipt.qrContent?.let { qrBlock(it, 240)?.let(blocks::add) }
        // The footer brings its own divider, which is drawn only when there is a footer.
        receipt.footer?.let { blocks += divider(); blocks += text(it, 20f, Layout.Alignment.ALIGN_CENTER) }
    }

    private fun paint(size: Float, bold: Boolean) = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = size
        typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    /**
     * The layout wraps value at width pixels, and its height covers every wrapped line.
     */
    private fun layout(value: String, paint: TextPaint, width: Int, align: Layout.Alignment): StaticLayout =
        StaticLayout.Builder.obtain(value, 0, value.length, paint, width).setAlignment(align).build()

    private fun text(
        value: String,
        size: Float,
        align: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL,
        bold: Boolean = false,
    ): Block {
        val layout = layout(value, paint(size, bold), CONTENT_WIDTH, align)
        // GAP is added below each text layout so that consecutive blocks do not touch.
        return Block(layout.height + GAP) { layout.draw(it) }
    }

    /** A label on the left, wrapping if need be, and its value right-aligned on the first line. */
    private fun row(label: String, value: String, size: Float, bold: Boolean = false): Block {
        val paint = paint(size, bold)
        val valueWidth = paint.measureText(value).toInt()
        // The label gets what remains after the value and two gaps, but never less than a third of
        // the content: a 300-dot value leaves 368 − 300 − 12 = 56, so the label width becomes 122.
        val left = layout(label, paint, (CONTENT_WIDTH - valueWidth - GAP * 2).coerceAtLeast(CONTENT_WIDTH / 3), Layout.Alignment.ALIGN_NORMAL)
        // The value box is its measured width plus one dot, and ALIGN_OPPOSITE pushes the text
        // against that box's right edge.
        val right = layout(value, paint, valueWidth + 1, Layout.Alignment.ALIGN_OPPOSITE)
        // The row is as tall as the taller layout, because a wrapped label can span several lines
        // beside a one-line value.
        return Block(maxOf(left.height, right.height) + GAP) { canvas ->
            left.draw(canvas)
            // This moves to x = 368 − valueWidth − 1, so the value box ends exactly at the
            // content's right edge.
            canvas.translate((CONTENT_WIDTH - valueWidth - 1).toFloat(), 0f)
            right.draw(canvas)
        }
    }

    /**
     * Draws a dashed rule at y = 9 in an 18-dot block: 8-dot dashes start every 14 dots, leaving
     * 6-dot gaps.
     */
    private fun divider(): Block = Block(GAP * 3) { canvas ->
        val paint = Paint().apply { color = Color.BLACK; strokeWidth = 2f }
        var x = 0f
        while (x < CONTENT_WIDTH) {
            canvas.drawLine(x, GAP * 1.5f, x + 8f, GAP * 1.5f, paint)
            x += 14f
        }
    }

    /**
     * Centers the square image: a size of 240 gives left = (368 − 240) / 2 = 64, and drawBitmap
     * scales whatever the encoder returned into that size × size rect.
     */
    private fun qrBlock(content: String, size: Int): Block? {
        val image = qr(content, size, size) ?: return null
        val left = (CONTENT_WIDTH - size) / 2
        return Block(size + GAP) { canvas ->
            canvas.drawBitmap(image, null, Rect(left, 0, left + size, size), null)
        }
    }

    private companion object {
        /**
         * 384 dots is the roll width; two 8-dot margins leave 368 dots of content.
         */
        const val WIDTH = 384
        const val MARGIN = 8
        const val CONTENT_WIDTH = WIDTH - MARGIN * 2
        const val GAP = 6
    }
}
