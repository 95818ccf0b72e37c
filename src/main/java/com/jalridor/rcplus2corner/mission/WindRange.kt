/*
 * Lists wind speed bands with display labels, and only the highest band sets the warning.
 */
package com.jalridor.rcplus2corner.mission

enum class WindRange(val label: String, val highWindWarning: Boolean = false) {
    UNDER_3("Unter 3 m/s"),
    M3_5("3–5 m/s"),
    M5_8("5–8 m/s"),
    OVER_8("Über 8 m/s", highWindWarning = true)
}
