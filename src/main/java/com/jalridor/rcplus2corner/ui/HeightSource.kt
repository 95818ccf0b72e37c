/*
 * Names which altitude reading to use: RTK or fallback.
 */
package com.jalridor.rcplus2corner.ui

enum class HeightSource {
    FALLBACK,
    RTK,
}
