/*
 * Turns a JSONObject into a ReceiptRenderer.Receipt of one of three kinds, chosen by its "kind"
 * field. parse hands the object to a parser for that kind, and each parser reads the shared store
 * block through parseStore and any nested arrays through the small list parsers. Fields are read
 * leniently: missing, null or empty values fall back to alternate keys through firstNonEmpty, to
 * built-in default text, or to null. The queueTicket and tableQr helpers build the same two kinds
 * directly from plain strings, without JSON.
 */
package com.pelnoza.poshost

import org.json.JSONArray
import org.json.JSONObject

/**
 * แปลง JSON → [ReceiptRenderer.Receipt]
 */
object ReceiptJson {

    fun parse(json: JSONObject): ReceiptRenderer.Receipt {
        // A missing kind, or any value other than the two named ones, such as "invoice", is parsed
        // as a normal receipt.
        return when (json.optString("kind", "receipt")) {
            "queueTicket" -> parseQueue(json)
            "tableQr" -> parseTableQr(json)
            else -> parseReceipt(json)
        }
    }

    private fun parseReceipt(json: JSONObject): ReceiptRenderer.Receipt {
        val store = parseStore(json)
        // "qr" wins over "qrContent", and when both are empty the receipt carries null QR content.
        val qr = firstNonEmpty(json.optString("qr", ""), json.optString("qrContent", ""))
            .ifEmpty { null }
        val metas = parseMetas(json.optJSONArray("metas"))
        // Items are read from "items", and from "lines" only when "items" is absent or is not an
        // array.
        val lines = parseLines(
            json.optJSONArray("items") ?: json.optJSONArray("lines"),
        )
        var summaries = parseSummaries(json.optJSONArray("summaries"))
        val paid = parseSummaries(json.optJSONArray("paidLines"))
        val paymentMethod = json.optString("paymentMethod", "").ifEmpty { null }

        // When the summaries array is missing or yields no entries, a top-level "total" becomes a
        // single bold summary row, so a total of 120 gives one row with amount "120".
        if (summaries.isEmpty()) {
            val total = optAny(json, "total")
            if (total.isNotEmpty()) {
                summaries = listOf(
                    ReceiptRenderer.Summary(
                        label = "รวม 合计 Total",
                        amount = total,
                        bold = true,
                    ),
                )
            }
        }

        val footer = json.optString("footer", "").ifEmpty {
            "ขอบคุณค่ะ\n谢谢惠顾\nThank You"
        }

        return ReceiptRenderer.Receipt(
            kind = ReceiptRenderer.Kind.RECEIPT,
            store = store,
            metas = metas,
            lines = lines,
            summaries = summaries,
            paidLines = paid,
            payment = paymentMethod,
            qrContent = qr,
            footer = footer,
        )
    }

    private fun parseQueue(json: JSONObject): ReceiptRenderer.Receipt {
        val store = parseStore(json)
        // The queue number tries "number", then "no", then "total" (which may be numeric), and
        // becomes "-" when all three are empty.
        val number = firstNonEmpty(
            json.optString("number", ""),
            json.optString("no", ""),
            optAny(json, "total"),
        )
        val qr = firstNonEmpty(json.optString("qr", ""), json.optString("qrContent", ""))
            .ifEmpty { null }
        return ReceiptRenderer.Receipt(
            kind = ReceiptRenderer.Kind.QUEUE_TICKET,
            store = store,
            heading = json.optString("heading", "").ifEmpty { "คิว 排队取号 QUEUE" },
            queueNumber = number.ifEmpty { "-" },
            queueSubtitle = json.optString("subtitle", json.optString("info", "")).ifEmpty { null },
            queueWaiting = json.optString("waitingAhead", "").ifEmpty { null },
            queueEstimated = json.optString("estimated", "").ifEmpty { null },
            queueAtTime = json.optString("time", "").ifEmpty { null },
            qrContent = qr,
            footer = json.optString("footer", "").ifEmpty {
                "กรุณารอเรียกคิว\n请留意叫号\nPlease wait for your number"
            },
        )
    }

    private fun parseTableQr(json: JSONObject): ReceiptRenderer.Receipt {
        val store = parseStore(json)
        // The QR payload tries "data", then "qr", then "qrContent", and becomes null when all
        // three are empty.
        val data = firstNonEmpty(
            json.optString("data", ""),
            json.optString("qr", ""),
            json.optString("qrContent", ""),
        )
        val label = firstNonEmpty(
            json.optString("label", ""),
            json.optString("table", ""),
            json.optString("tableLabel", ""),
        ).ifEmpty { null }
        return ReceiptRenderer.Receipt(
            kind = ReceiptRenderer.Kind.TABLE_QR,
            store = store,
            heading = json.optString("heading", "").ifEmpty {
                "สแกนเพื่อสั่งอาหาร"
            },
            tableLabel = label,
            tableSubtitle = json.optString("subtitle", "").ifEmpty { null },
            qrContent = data.ifEmpty { null },
        )
    }

    private fun parseStore(json: JSONObject): ReceiptRenderer.Store {
        val s = json.optJSONObject("store")
        // With a "store" object, the name prefers store.name, then the top-level "title", then
        // "DEMOSHOP"; without one, only the name is set, and "DEMOSHOP" is used only when "title"
        // is absent.
        return if (s != null) {
            ReceiptRenderer.Store(
                name = firstNonEmpty(
                    s.optString("name", ""),
                    json.optString("title", ""),
                    "DEMOSHOP",
                ),
                branch = s.optString("branch", "").ifEmpty { null },
                address = s.optString("address", "").ifEmpty { null },
                phone = s.optString("phone", "").ifEmpty { null },
            )
        } else {
            ReceiptRenderer.Store(name = json.optString("title", "DEMOSHOP"))
        }
    }

    private fun parseMetas(arr: JSONArray?): List<ReceiptRenderer.Meta> {
        if (arr == null) return emptyList()
        // Array entries that are not JSON objects are dropped instead of failing the whole parse.
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            ReceiptRenderer.Meta(
                label = o.optString("label", ""),
                value = optAny(o, "value"),
            )
        }
    }

    private fun parseLines(arr: JSONArray?): List<ReceiptRenderer.Line> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val name = firstNonEmpty(
                o.optString("name", ""),
                o.optString("displayName", ""),
                o.optString("title", ""),
            )
            val qty = optAny(o, "qty").ifEmpty { optAny(o, "quantity") }
            val unitPrice = optAny(o, "unitPrice").ifEmpty { optAny(o, "price") }
            // The amount falls back to "price" only when the "amount" key is absent, so {"price":
            // 50} gives "50", while {"amount": null, "price": 50} gives "".
            val amount = optAny(o, "amount").ifEmpty {
                if (o.has("amount")) "" else optAny(o, "price")
            }
            val mods = mutableListOf<String>()
            o.optJSONArray("modifiers")?.let { modifierArray ->
                for (m in 0 until modifierArray.length()) {
                    val mod = modifierArray.optString(m, "")
                    // Empty modifier strings are skipped.
                    if (mod.isNotEmpty()) mods.add(mod)
                }
            }
            // A line is dropped only when both its name and its amount are empty; a line with just
            // one of them is kept.
            if (name.isEmpty() && amount.isEmpty()) {
                null
            } else {
                ReceiptRenderer.Line(
                    name = name,
                    qty = qty,
                    unitPrice = if (o.has("unitPrice")) unitPrice else "",
                    amount = amount,
                    modifiers = mods,
                )
            }
        }
    }

    private fun parseSummaries(arr: JSONArray?): List<ReceiptRenderer.Summary> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            ReceiptRenderer.Summary(
                label = o.optString("label", ""),
                amount = optAny(o, "amount"),
                bold = o.optBoolean("bold", false),
            )
        }
    }

    private fun optAny(o: JSONObject, key: String): String {
        // Missing keys and JSON null both become "". Numbers are turned into text with toString,
        // so 12.5 becomes "12.5". Any other value, such as a boolean, also goes through toString.
        if (!o.has(key) || o.isNull(key)) return ""
        return when (val v = o.opt(key)) {
            is String -> v
            is Int, is Long, is Double -> v.toString()
            null -> ""
            else -> v.toString()
        }
    }

    /**
     * Returns the first non-empty argument in order, or "" when every argument is empty or none
     * are given.
     */
    private fun firstNonEmpty(vararg s: String): String {
        for (x in s) if (x.isNotEmpty()) return x
        return ""
    }

    /** Build queue ticket receipt from plain strings */
    fun queueTicket(number: String, info: String?, qr: String?): ReceiptRenderer.Receipt =
        ReceiptRenderer.Receipt(
            kind = ReceiptRenderer.Kind.QUEUE_TICKET,
            store = ReceiptRenderer.Store("DEMOSHOP"),
            heading = "คิว 排队取号 QUEUE",
            queueNumber = number,
            queueSubtitle = info?.ifEmpty { null },
            qrContent = qr?.ifEmpty { null },
            footer = "กรุณารอเรียกคิว\n请留意叫号\nPlease wait for your number",
        )

    /**
     * Unlike queueTicket, data is passed through as the QR content unchanged, even when it is
     * empty.
     */
    fun tableQr(data: String, label: String?): ReceiptRenderer.Receipt =
        ReceiptRenderer.Receipt(
            kind = ReceiptRenderer.Kind.TABLE_QR,
            store = ReceiptRenderer.Store("DEMOSHOP"),
            heading = "สแกนเพื่อสั่งอาหาร",
            tableLabel = label?.ifEmpty { null },
            qrContent = data,
        )
}
