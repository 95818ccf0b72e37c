/*
 * Holds one turbine's inspection settings and a default pre-flight checklist; the geometry fields
 * feed WindGeometryCalculator, which rejects the plan when WindPlanValidator reports errors.
 */
package com.jalridor.rcplus2corner.wind

/** Default checklist; every item starts unchecked. */
fun defaultWindChecklist(): LinkedHashMap<String, Boolean> = linkedMapOf(
    "Anlagenkennung vor Ort bestaetigt" to false,
    "Aktuelle Gondelausrichtung geprueft" to false,
    "Aktuelle Rotorblattstellung geprueft" to false,
    "Rotorstillstand und Sicherung durch Betreiber bestaetigt" to false,
    "Sicherheitsabstand und Hindernisse geprueft" to false,
    "Wind, Sicht und Positionsqualitaet geprueft" to false,
    "Turmgrenzen und beide Rotorseiten vor Ort geprueft" to false
)

data class WindInspectionPlan @JvmOverloads constructor(
    val id: String = "wind-${System.currentTimeMillis()}",
    val projectName: String = "",
    val turbineId: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val hubHeightM: Double = 100.0,
    val bladeLengthM: Double = 60.0,
    val nacelleBearingDeg: Double = 0.0,
    val rotorPositionDeg: Double = 0.0,
    val captureDistanceM: Double = 8.0,
    val captureStepM: Double = 4.0,
    val droneModel: String = "DJI Matrice 4T",
    val selectedComponent: WindComponent = WindComponent.TOWER,
    val checklist: Map<String, Boolean> = defaultWindChecklist(),
    val notes: String = "",
    val createdAtEpochMs: Long = System.currentTimeMillis(),
    val updatedAtEpochMs: Long = System.currentTimeMillis(),
    val towerPattern: WindTowerPattern = WindTowerPattern.RINGS,
    val towerBaseDiameterM: Double = 8.0,
    val towerTopDiameterM: Double = 4.0,
    val towerMinHeightM: Double = 5.0,
    val towerMaxHeightM: Double = 85.0,
    val towerVerticalStepM: Double = 5.0,
    val towerLaneCount: Int = 12,
    val bladeRootRadiusM: Double = 3.0,
    val rotorCoverage: WindRotorCoverage = WindRotorCoverage.BOTH
)
