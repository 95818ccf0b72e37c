/*
 * Turns a WindInspectionPlan into indented JSON tagged with a schema name and version, and parses
 * such JSON back into a plan. decode runs its checks in order: it limits the input size, then
 * checks the schema and version. After that it fills absent fields with fixed defaults, rebuilds
 * the checklist from the default key set and rejects plans for which WindPlanValidator reports
 * geometry errors. encode and decode use the same field names, so a plan written by encode reads
 * back if it passes validation.
 */
package com.jalridor.rcplus2corner.wind

import kotlin.math.floor
import org.json.JSONObject

object WindPlanJsonCodec {
    const val SCHEMA = "de24.wind-inspection-plan"
    /**
     * Written into every encoded file, and also the upper bound of the versions decode accepts (1
     * through this value).
     */
    const val VERSION = 2

    @JvmStatic
    fun encode(plan: WindInspectionPlan): String = JSONObject()
        .put("schema", SCHEMA)
        .put("version", VERSION)
        .put("id", plan.id)
        .put("projectName", plan.projectName)
        .put("turbineId", plan.turbineId)
        .put("latitude", plan.latitude)
        .put("longitude", plan.longitude)
        .put("hubHeightM", plan.hubHeightM)
        .put("bladeLengthM", plan.bladeLengthM)
        .put("nacelleBearingDeg", plan.nacelleBearingDeg)
        .put("rotorPositionDeg", plan.rotorPositionDeg)
        .put("captureDistanceM", plan.captureDistanceM)
        .put("captureStepM", plan.captureStepM)
        .put("droneModel", plan.droneModel)
        .put("selectedComponent", plan.selectedComponent.name)
        .put("checklist", JSONObject().apply {
            // Copies every checklist entry, whatever its key; decode later keeps only the keys
            // found in defaultWindChecklist().
            plan.checklist.forEach { entry -> put(entry.key, entry.value) }
        })
        .put("notes", plan.notes)
        .put("createdAtEpochMs", plan.createdAtEpochMs)
        .put("updatedAtEpochMs", plan.updatedAtEpochMs)
        .put("towerPattern", plan.towerPattern.name)
        .put("towerBaseDiameterM", plan.towerBaseDiameterM)
        .put("towerTopDiameterM", plan.towerTopDiameterM)
        .put("towerMinHeightM", plan.towerMinHeightM)
        .put("towerMaxHeightM", plan.towerMaxHeightM)
        .put("towerVerticalStepM", plan.towerVerticalStepM)
        .put("towerLaneCount", plan.towerLaneCount)
        .put("bladeRootRadiusM", plan.bladeRootRadiusM)
        .put("rotorCoverage", plan.rotorCoverage.name)
        .toString(2)

    @JvmStatic
    fun decode(value: String): WindInspectionPlan {
        // Input longer than 1,048,576 characters is refused before JSONObject parses it.
        require(value.length <= 1048576) { "Planungsdatei ist zu groß." }
        val root = JSONObject(value)
        // optString yields an empty string when "schema" is absent, so a file without it fails
        // here.
        require(root.optString("schema") == SCHEMA) { "Keine DE24-Windkraft-Planungsdatei." }
        // optInt yields 0 when "version" is absent or not numeric, which falls outside 1..VERSION
        // and fails the next check.
        val version = root.optInt("version")
        require(version in 1..VERSION) { "Nicht unterstützte Windkraft-Dateiversion." }
        val defaults = defaultWindChecklist()
        val imported = root.optJSONObject("checklist")
        // Only keys known to the default checklist are taken over; unknown ones are dropped.
        val checklist = buildMap {
            // A default key that is missing from the file, or has no readable boolean, becomes
            // false, and so does every key when "checklist" is absent.
            for (key in defaults.keys) put(key, imported?.optBoolean(key, false) ?: false)
        }
        // Only "id" is required, because getString throws when it is missing. Other absent fields
        // take defaults. towerMaxHeightM defaults to 85% of the hub height, so hubHeightM 120 with
        // no towerMaxHeightM gives 102. towerLaneCount must be a whole number: 12.0 becomes 12,
        // while 12.5 or NaN throws. An unknown towerPattern or rotorCoverage name makes valueOf
        // throw.
        val plan = WindInspectionPlan(
            id = root.getString("id"),
            projectName = root.optString("projectName"),
            turbineId = root.optString("turbineId"),
            latitude = decodeNumber(root, "latitude", Double.NaN),
            longitude = decodeNumber(root, "longitude", Double.NaN),
            hubHeightM = decodeNumber(root, "hubHeightM", 100.0),
            bladeLengthM = decodeNumber(root, "bladeLengthM", 60.0),
            nacelleBearingDeg = decodeNumber(root, "nacelleBearingDeg", 0.0),
            rotorPositionDeg = decodeNumber(root, "rotorPositionDeg", 0.0),
            captureDistanceM = decodeNumber(root, "captureDistanceM", 8.0),
            captureStepM = decodeNumber(root, "captureStepM", 4.0),
            droneModel = root.optString("droneModel", "DJI Matrice 4T"),
            selectedComponent = runCatching {
                // Unlike towerPattern and rotorCoverage, an unknown component name falls back to
                // TOWER instead of failing.
                WindComponent.valueOf(root.optString("selectedComponent", WindComponent.TOWER.name))
            }.getOrDefault(WindComponent.TOWER),
            checklist = checklist,
            notes = root.optString("notes"),
            createdAtEpochMs = root.optLong("createdAtEpochMs", System.currentTimeMillis()),
            updatedAtEpochMs = root.optLong("updatedAtEpochMs", System.currentTimeMillis()),
            towerPattern = WindTowerPattern.valueOf(root.optString("towerPattern", WindTowerPattern.RINGS.name)),
            towerBaseDiameterM = decodeNumber(root, "towerBaseDiameterM", 8.0),
            towerTopDiameterM = decodeNumber(root, "towerTopDiameterM", 4.0),
            towerMinHeightM = decodeNumber(root, "towerMinHeightM", 5.0),
            towerMaxHeightM = decodeNumber(root, "towerMaxHeightM", decodeNumber(root, "hubHeightM", 100.0) * 0.85),
            towerVerticalStepM = decodeNumber(root, "towerVerticalStepM", 5.0),
            towerLaneCount = decodeNumber(root, "towerLaneCount", 12.0)
                .let { if (it.isFinite() && it == floor(it)) it.toInt() else throw IllegalArgumentException("Bahnanzahl muss ganzzahlig sein.") },
            bladeRootRadiusM = decodeNumber(root, "bladeRootRadiusM", 3.0),
            rotorCoverage = WindRotorCoverage.valueOf(root.optString("rotorCoverage", WindRotorCoverage.BOTH.name)),
        )
        // The exception message lists each geometry error on its own line. The error list is
        // computed a second time only to build that message.
        require(WindPlanValidator.geometryErrors(plan).isEmpty()) { WindPlanValidator.geometryErrors(plan).joinToString("\n") }
        return plan
    }

    /**
     * The default applies only when the key is absent. A key that is present with a non-numeric
     * value makes getDouble throw instead.
     */
    private fun decodeNumber(root: JSONObject, name: String, default: Double): Double =
        if (root.has(name)) root.getDouble(name) else default
}
