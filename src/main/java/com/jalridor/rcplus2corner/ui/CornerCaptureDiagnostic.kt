/*
 * One labelled pass or fail check, with optional detail text.
 */
package com.jalridor.rcplus2corner.ui

data class CornerCaptureDiagnostic(
    val label: String,
    val ok: Boolean,
    val detail: String? = null
)
