/*
 * Validates a wind-turbine inspection plan and returns German error messages. geometryErrors
 * applies per-field range checks and cross-field ordering checks, then, only if none failed,
 * estimates the preview point count and compares it with MAX_PREVIEW_POINTS. validate starts from
 * that list, adds checks for project name, turbine id, coordinates and drone model, and marks the
 * plan valid exactly when no message was collected.
 */
package com.jalridor.rcplus2corner.wind

import kotlin.math.PI
import kotlin.math.ceil

object WindPlanValidator {
    /**
     * Prüft nur die reine Geometrie, ohne Projektfelder.
     */
    @JvmStatic
    fun geometryErrors(p: WindInspectionPlan): List<String> {
        val errors = mutableListOf<String>()
        // NaN and infinity are rejected explicitly, because comparisons with NaN are false and
        // would let it pass both bounds.
        fun range(value: Double, min: Double, max: Double, label: String) {
            if (!value.isFinite() || value < min || value > max) {
                errors += "$label: Wert zwischen $min und $max erforderlich."
            }
        }

        range(p.hubHeightM, 20.0, 250.0, "Nabenh\u00f6he")
        range(p.bladeLengthM, 5.0, 120.0, "Blattl\u00e4nge")
        // Cross-field checks run even when a value already failed its own range, so one bad input
        // can add two messages.
        if (p.bladeLengthM >= p.hubHeightM) {
            errors += "Blattl\u00e4nge muss kleiner als die Nabenh\u00f6he sein."
        }
        range(p.nacelleBearingDeg, 0.0, 359.999, "Gondelausrichtung")
        range(p.rotorPositionDeg, 0.0, 359.999, "Rotorstellung")
        range(p.captureDistanceM, 3.0, 50.0, "Aufnahmeabstand")
        range(p.captureStepM, 1.0, 20.0, "Punktabstand")
        range(p.towerBaseDiameterM, 1.0, 30.0, "Turmdurchmesser unten")
        range(p.towerTopDiameterM, 1.0, 30.0, "Turmdurchmesser oben")
        if (p.towerTopDiameterM > p.towerBaseDiameterM) {
            errors += "Turmdurchmesser oben darf nicht gr\u00f6\u00dfer als unten sein."
        }
        range(p.towerMinHeightM, 1.0, 249.0, "Turm-Untergrenze")
        range(p.towerMaxHeightM, 2.0, 250.0, "Turm-Obergrenze")
        if (p.towerMinHeightM >= p.towerMaxHeightM || p.towerMaxHeightM > p.hubHeightM) {
            errors += "Turmh\u00f6hen: Untergrenze < Obergrenze \u2264 Nabenh\u00f6he erforderlich."
        }
        range(p.towerVerticalStepM, 1.0, 20.0, "H\u00f6henabstand")
        if (p.towerLaneCount !in 4..72) {
            errors += "4 bis 72 vertikale Bahnen erforderlich."
        }
        range(p.bladeRootRadiusM, 0.5, 20.0, "Blattwurzel-Abstand")
        if (p.bladeRootRadiusM >= p.bladeLengthM) {
            errors += "Blattwurzel-Abstand muss kleiner als die Blattl\u00e4nge sein."
        }

        // The estimate runs only on fully valid input, which guarantees both step sizes are at
        // least 1 before dividing by them.
        if (errors.isEmpty()) {
            // Example: heights 10 to 100 with step 20 give ceil(4.5) + 1 = 6 levels.
            val towerLevels = ceil((p.towerMaxHeightM - p.towerMinHeightM) / p.towerVerticalStepM).toInt() + 1
            val ringRadius = p.towerBaseDiameterM / 2.0 + p.captureDistanceM
            // Points around a ring at capture distance outside the base radius, never fewer than
            // 12; base diameter 6, distance 10 and step 5 give ceil(2π·13/5) = 17.
            val ringPoints = ceil(2.0 * PI * ringRadius / p.captureStepM).coerceAtLeast(12.0)
            val towerPoints = if (p.towerPattern == WindTowerPattern.RINGS) {
                towerLevels * ringPoints
            } else {
                p.towerLaneCount * towerLevels.toDouble()
            }
            val rotorSides = if (p.rotorCoverage == WindRotorCoverage.BOTH) 2 else 1
            // Example: blade 60, root 3 and step 5 give (2·12 + 1)·3 = 75 points, doubled to 150
            // for BOTH.
            val bladePoints = (2 * ceil((p.bladeLengthM - p.bladeRootRadiusM) / p.captureStepM) + 1) * 3 * rotorSides
            if (towerPoints + bladePoints > MAX_PREVIEW_POINTS) {
                errors += "Zu viele Vorschaupunkte. Punkt- oder H\u00f6henabstand vergr\u00f6\u00dfern."
            }
        }
        return errors
    }

    /** Checks inputs and whether the route would exceed the preview limits. */
    @JvmStatic
    fun validate(plan: WindInspectionPlan): WindPlanValidation {
        val errors = geometryErrors(plan).toMutableList()

        if (plan.projectName.isBlank()) errors += "Projektname fehlt."
        if (plan.turbineId.isBlank()) errors += "Anlagenkennung fehlt."
        if (!plan.latitude.isFinite() || plan.latitude !in -90.0..90.0) errors += "Breitengrad ist ungültig."
        if (!plan.longitude.isFinite() || plan.longitude !in -180.0..180.0) errors += "Längengrad ist ungültig."
        // Exactly (0, 0) is treated as coordinates that were never set.
        if (plan.latitude == 0.0 && plan.longitude == 0.0) errors += "Anlagenkoordinaten fehlen."
        if (plan.droneModel.isBlank()) errors += "Drohnenmodell fehlt."
        return WindPlanValidation(errors.isEmpty(), errors)
    }

    const val MAX_PREVIEW_POINTS = 12_000
}
