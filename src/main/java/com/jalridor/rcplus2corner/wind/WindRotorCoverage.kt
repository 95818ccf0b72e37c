/*
 * Which rotor sides to cover; the validator doubles blade points only for BOTH.
 */
package com.jalridor.rcplus2corner.wind

enum class WindRotorCoverage(val displayName: String) {
    BOTH("Vorne + hinten"),
    FRONT("Nur vorne"),
    REAR("Nur hinten")
}
