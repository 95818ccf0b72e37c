/*
 * Reports whether an event call succeeded, with an optional message that defaults to empty.
 */
package com.jalridor.rcplus2corner.backend

data class RcPlusEventResult(
    val ok: Boolean,
    val message: String = ""
)
