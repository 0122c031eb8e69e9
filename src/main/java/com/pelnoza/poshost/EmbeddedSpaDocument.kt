/*
 * Makes relative URLs in an HTML page resolve under /assets/posui/. It replaces the first base
 * tag, or else inserts one right after the opening head tag, or else prepends it.
 */
package com.pelnoza.poshost

private const val EMBEDDED_SPA_BASE = "<base href=\"/assets/posui/\">"

private val BASE_TAG =
    Regex(
        "<base\\b[^>]*>",
        RegexOption.IGNORE_CASE,
    )

private val HEAD_TAG =
    Regex(
        "<head(?:\\s[^>]*)?>",
        RegexOption.IGNORE_CASE,
    )

fun withEmbeddedSpaBase(html: String): String {
  if (BASE_TAG.containsMatchIn(html)) return html.replaceFirst(BASE_TAG, EMBEDDED_SPA_BASE)
  val match = HEAD_TAG.find(html) ?: return EMBEDDED_SPA_BASE + html
  return html.replaceRange(match.range.last + 1, match.range.last + 1, EMBEDDED_SPA_BASE)
}
