/*
 * Labels the turbine part that each capture point or route segment belongs to.
 */
package com.jalridor.rcplus2corner.wind

enum class WindComponent(val displayName: String) {
    TOWER("Turm"), NACELLE("Gondel / Nabe"),
    BLADE_1("Rotorblatt 1"), BLADE_2("Rotorblatt 2"), BLADE_3("Rotorblatt 3")
}
