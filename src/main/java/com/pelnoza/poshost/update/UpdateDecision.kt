/*
 * Result of comparing a channel's manifest entry with the installed version code; each case keeps
 * the entry.
 */
package com.pelnoza.poshost.update

sealed interface UpdateDecision {
    data class Available(val entry: UpdateEntry) : UpdateDecision
    data class UpToDate(val entry: UpdateEntry) : UpdateDecision
    data class DowngradeRefused(val entry: UpdateEntry) : UpdateDecision
}
