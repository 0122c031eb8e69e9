package com.pelnoza.poshost.update

/**
 * What's-new text per locale: "th" / "en" / "zh".
 */
data class UpdateNotes(
    val th: String,
    val en: String,
    val zh: String,
)
