/*
 * Describes one preflight check row: its label, pass state and detail text. blocksRelease defaults
 * to true.
 */
package com.jalridor.rcplus2corner.ui

private data class PreflightCheckLine(
    val label: String,
    val ok: Boolean,
    val detail: String,
    val blocksRelease: Boolean = true
)
