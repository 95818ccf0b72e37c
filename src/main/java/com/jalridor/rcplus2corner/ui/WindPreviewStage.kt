/*
 * Four preview stages, each with the German title shown for it.
 */
package com.jalridor.rcplus2corner.ui

enum class WindPreviewStage(val title: String) {
    OVERVIEW("Gesamt"),
    TOWER("Turm"),
    FRONT("Vorne"),
    REAR("Hinten")
}
