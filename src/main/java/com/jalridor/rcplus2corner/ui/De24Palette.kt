/*
 * Fixed colours for the screens and the panel drawable. Color.rgb packs each triple into an ARGB
 * int with alpha 255, so every colour is fully opaque.
 */
package com.jalridor.rcplus2corner.ui

import android.graphics.Color

object De24Palette {
    val navy = Color.rgb(8, 27, 40)
    val panel = Color.rgb(17, 43, 59)
    val lime = Color.rgb(190, 212, 31)
    val white = Color.rgb(245, 249, 251)
    val muted = Color.rgb(175, 194, 205)
    val border = Color.rgb(77, 104, 119)
    val green = Color.rgb(129, 209, 164)
    val amber = Color.rgb(255, 194, 96)
    val red = Color.rgb(255, 137, 133)
}
