package com.jalridor.rcplus2corner.wind

/** Physical side of the wind-energy installation selected for inspection. */
enum class WindFace(val displayName: String) {
    /**
     * TOWER tags tower segments; FRONT and REAR tag rotor sides.
     */
    TOWER("Turm"), FRONT("Vorderseite"), REAR("Rückseite")
}
