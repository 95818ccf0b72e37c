/*
 * Decides whether a pre-planned mission may start, and lists German reasons when it may not.
 * calculatePreflightReadiness builds completion flags from the checklist, flight conditions,
 * system status, KMZ file, parsed metadata, and geometry with its plausibility result. It
 * separately asks missionStartBlockingReasons for blocker texts. Each source has a private
 * readiness test and a matching reason builder, and the start flag is true only when every flag
 * holds and the reason list is empty. Whether RTK is demanded follows conditions.rtkAvailable
 * throughout.
 */
package com.jalridor.rcplus2corner.mission

/**
 * The three partial flags are exposed for display; isMissionStartPrepared also covers the file,
 * metadata and geometry, which have no flag of their own here.
 */
data class PreflightReadiness(
    val manualPreflightComplete: Boolean,
    val flightConditionsComplete: Boolean,
    val automaticChecksComplete: Boolean,
    val isMissionStartPrepared: Boolean,
    val missionStartBlockingReasons: List<String>
)

/**
 * Berechnet den Stand der Vorflug-Checks und die Startfreigabe.
 *
 * - isMissionStartPrepared ist streng und darf nur nach allen technischen/fachlichen Checks true werden
 *   und solange keine Blocker vorliegen.
 */
fun calculatePreflightReadiness(
    checklist: PreflightChecklistState,
    conditions: FlightConditionsState,
    systemStatus: PreflightSystemStatus,
    missionFile: PreplannedMissionFile = PreplannedMissionFile.notSelected(),
    missionMetadata: PreplannedMissionMetadata? = null,
    metadataParseStatus: MissionMetadataParseStatus = MissionMetadataParseStatus.NOT_PARSED,
    missionGeometry: PreplannedMissionGeometry? = null,
    geometryParseStatus: MissionGeometryParseStatus = MissionGeometryParseStatus.NOT_PARSED,
    plausibilityResult: MissionPlausibilityResult = MissionPlausibilityResult.notChecked()
): PreflightReadiness {
    /**
     * RTK is required by both the checklist and the system checks only when the flight conditions
     * report it as available.
     */
    val manualChecklistComplete = checklist.isManualCheckComplete(conditions.rtkAvailable)
    val flightConditionsComplete = conditions.isComplete
    val automaticChecksComplete = systemStatus.automaticChecksComplete(conditions.rtkAvailable)
    val missionFileComplete = missionFile.isValidForMissionStart
    val metadataComplete = missionMetadataReady(missionMetadata, metadataParseStatus)
    val geometryComplete = missionGeometryReady(missionGeometry, geometryParseStatus, plausibilityResult)
    /**
     * All six results must hold. They come from readiness tests kept apart from the reason
     * builders, so the two paths check overlapping but not identical conditions.
     */
    val allPreflightConditionsMet = manualChecklistComplete &&
        flightConditionsComplete &&
        automaticChecksComplete &&
        missionFileComplete &&
        metadataComplete &&
        geometryComplete
    val blockingReasons = missionStartBlockingReasons(
        checklist = checklist,
        conditions = conditions,
        systemStatus = systemStatus,
        missionFile = missionFile,
        missionMetadata = missionMetadata,
        metadataParseStatus = metadataParseStatus,
        missionGeometry = missionGeometry,
        geometryParseStatus = geometryParseStatus,
        plausibilityResult = plausibilityResult
    )

    return PreflightReadiness(
        manualPreflightComplete = manualChecklistComplete,
        flightConditionsComplete = flightConditionsComplete,
        automaticChecksComplete = automaticChecksComplete,
        isMissionStartPrepared = allPreflightConditionsMet && blockingReasons.isEmpty(),
        missionStartBlockingReasons = blockingReasons
    )
}

/** Startsperre bleibt streng, bis KMZ, Parser, Geometrie, Plausibilität und Systemchecks vollständig sind. */
fun missionStartBlockingReasons(
    checklist: PreflightChecklistState,
    conditions: FlightConditionsState,
    systemStatus: PreflightSystemStatus,
    missionFile: PreplannedMissionFile = PreplannedMissionFile.notSelected(),
    missionMetadata: PreplannedMissionMetadata? = null,
    metadataParseStatus: MissionMetadataParseStatus = MissionMetadataParseStatus.NOT_PARSED,
    missionGeometry: PreplannedMissionGeometry? = null,
    geometryParseStatus: MissionGeometryParseStatus = MissionGeometryParseStatus.NOT_PARSED,
    plausibilityResult: MissionPlausibilityResult = MissionPlausibilityResult.notChecked()
): List<String> {
    // Reasons are appended in display order: conditions, KMZ file, metadata, geometry, checklist,
    // then system states.
    val reasons = mutableListOf<String>()

    // Die Messwerte bleiben operatorbezogene Voraussetzungen. Dateiparser, Geometrie,
    // Plausibilität und Systemstatus bleiben aber für den finalen Start strenge Blocker.
    if (conditions.irradianceRange == null) {
        reasons += "Sonneneinstrahlung nicht ausgewählt"
    }
    if (conditions.windRange == null) {
        reasons += "Windstärke nicht ausgewählt"
    }
    // Each helper returns an empty list when its source has nothing to report.
    reasons += missionFileBlockingReasons(missionFile)
    reasons += missionMetadataBlockingReasons(
        metadata = missionMetadata,
        parseStatus = metadataParseStatus
    )
    reasons += missionGeometryBlockingReasons(
        geometry = missionGeometry,
        parseStatus = geometryParseStatus,
        plausibilityResult = plausibilityResult
    )
    if (!checklist.isManualCheckComplete(conditions.rtkAvailable)) {
        reasons += "Manueller Vorflug-Check unvollständig"
    }
    // Each system check must be exactly OK; any other state blocks, regardless of what
    // automaticChecksComplete reported.
    if (systemStatus.aircraftConnected.state != PreflightSystemCheckState.OK) {
        reasons += "Drohne nicht verbunden"
    }
    if (systemStatus.remoteControllerConnected.state != PreflightSystemCheckState.OK) {
        reasons += "Fernsteuerung nicht verbunden"
    }
    if (systemStatus.gnssStatus.state != PreflightSystemCheckState.OK) {
        reasons += "GNSS nicht ausreichend"
    }
    if (systemStatus.flightModeStatus.state != PreflightSystemCheckState.OK) {
        reasons += "Flugmodus nicht bereit"
    }
    if (systemStatus.homePointStatus.state != PreflightSystemCheckState.OK) {
        reasons += "Homepoint nicht gesetzt"
    }
    // Without RTK on site, the RTK status is ignored, matching the checklist rule above.
    if (conditions.rtkAvailable && systemStatus.rtkStatus.state != PreflightSystemCheckState.OK) {
        reasons += "RTK FIX fehlt"
    }

    // Removes repeated texts, keeping the position of the first occurrence.
    return reasons.distinct()
}

private fun missionMetadataReady(
    metadata: PreplannedMissionMetadata?,
    parseStatus: MissionMetadataParseStatus
): Boolean {
    // Only fully or partially parsed metadata can count as ready; every other status fails before
    // the metadata is looked at.
    if (parseStatus !in setOf(MissionMetadataParseStatus.PARSED, MissionMetadataParseStatus.PARTIALLY_PARSED)) return false
    metadata ?: return false
    // Null counts are treated as 0, so a missing count fails like an empty one; for example,
    // waylineCount 1 with waypointCount null fails.
    return (metadata.waylineCount ?: 0) > 0 &&
        (metadata.waypointCount ?: 0) > 0 &&
        (metadata.coordinateCount ?: 0) > 0 &&
        metadata.hasAltitude &&
        metadata.hasSpeed
}

/**
 * Mirrors missionMetadataReady. Error statuses give one fixed text, while statuses not named here,
 * PARSED and PARTIALLY_PARSED among them, check the same five conditions one by one.
 */
private fun missionMetadataBlockingReasons(
    metadata: PreplannedMissionMetadata?,
    parseStatus: MissionMetadataParseStatus
): List<String> = when (parseStatus) {
    MissionMetadataParseStatus.NOT_PARSED -> listOf("Missionsmetadaten wurden noch nicht gelesen")
    MissionMetadataParseStatus.PARSING -> listOf("Missionsmetadaten werden gelesen")
    MissionMetadataParseStatus.TEMPLATE_KML_INVALID -> listOf("template.kml ist ungueltig")
    MissionMetadataParseStatus.WAYLINES_WPML_INVALID -> listOf("waylines.wpml ist ungueltig")
    MissionMetadataParseStatus.UNSUPPORTED_STRUCTURE -> listOf("Missionsstruktur wird nicht unterstuetzt")
    MissionMetadataParseStatus.REQUIRED_XML_MISSING,
    MissionMetadataParseStatus.FILE_NOT_ACCESSIBLE,
    MissionMetadataParseStatus.PARSE_ERROR -> listOf("Missionsmetadaten unvollstaendig")
    else -> {
        // Metadata with waylineCount 2, waypointCount null and no speed values yields "Keine
        // Wegpunkte erkannt" and "Keine gueltige Geschwindigkeit erkannt"; complete metadata
        // yields an empty list.
        val incompleteReason = metadata ?: return listOf("Missionsmetadaten unvollstaendig")
        listOfNotNull(
            if ((incompleteReason.waylineCount ?: 0) <= 0) "Keine Wayline erkannt" else null,
            if ((incompleteReason.waypointCount ?: 0) <= 0) "Keine Wegpunkte erkannt" else null,
            if (!incompleteReason.hasAltitude) "Keine gueltige Flughoehe erkannt" else null,
            if (!incompleteReason.hasSpeed) "Keine gueltige Geschwindigkeit erkannt" else null,
            if ((incompleteReason.coordinateCount ?: 0) <= 0) "Keine gueltigen Koordinaten erkannt" else null
        )
    }
}

private fun missionGeometryReady(
    geometry: PreplannedMissionGeometry?,
    parseStatus: MissionGeometryParseStatus,
    plausibilityResult: MissionPlausibilityResult
): Boolean {
    // Besides a parsed status, this needs a wayline with at least two waypoints, a positive total,
    // a plausible status, both plausibility flags set and no plausibility errors.
    if (parseStatus !in setOf(MissionGeometryParseStatus.PARSED, MissionGeometryParseStatus.PARTIALLY_PARSED)) return false
    geometry ?: return false
    return geometry.waylines.any { it.waypoints.size >= 2 } &&
        geometry.totalWaypointCount > 0 &&
        (
            plausibilityResult.status == MissionPlausibilityStatus.PLAUSIBLE ||
                plausibilityResult.status == MissionPlausibilityStatus.PLAUSIBLE_WITH_WARNINGS
            ) &&
        plausibilityResult.isUsableForPreview &&
        plausibilityResult.isPlausibleForUploadPreparation &&
        plausibilityResult.errors.isEmpty()
}

/**
 * Collects texts from three independent checks: parse status, geometry content and plausibility.
 * One problem can therefore add several texts, and distinct at the end collapses exact repeats.
 */
private fun missionGeometryBlockingReasons(
    geometry: PreplannedMissionGeometry?,
    parseStatus: MissionGeometryParseStatus,
    plausibilityResult: MissionPlausibilityResult
): List<String> = buildList {
    when (parseStatus) {
        MissionGeometryParseStatus.NOT_PARSED -> add("Missionsvorschau nicht verfuegbar")
        MissionGeometryParseStatus.PARSING -> add("Missionsgeometrie wird gelesen")
        MissionGeometryParseStatus.NO_WAYLINES -> add("Keine verwendbare Wayline")
        MissionGeometryParseStatus.NO_WAYPOINTS -> add("Zu wenige gueltige Wegpunkte")
        MissionGeometryParseStatus.INVALID_COORDINATES -> add("Ungueltige Koordinaten")
        MissionGeometryParseStatus.UNSUPPORTED_STRUCTURE,
        MissionGeometryParseStatus.FILE_NOT_ACCESSIBLE,
        MissionGeometryParseStatus.PARSE_ERROR -> add("Keine gueltige Missionsgeometrie")
        MissionGeometryParseStatus.PARSED,
        MissionGeometryParseStatus.PARTIALLY_PARSED -> Unit
    }

    // Runs whatever the parse status, so NOT_PARSED with null geometry yields both
    // "Missionsvorschau nicht verfuegbar" and "Keine gueltige Missionsgeometrie".
    if (geometry == null) {
        add("Keine gueltige Missionsgeometrie")
    } else {
        // An empty wayline list fails both tests and adds both texts; waylines holding one
        // waypoint each add only the second.
        if (geometry.waylines.all { it.waypoints.isEmpty() }) add("Keine verwendbare Wayline")
        if (geometry.waylines.none { it.waypoints.size >= 2 }) add("Zu wenige gueltige Wegpunkte")
        if (geometry.startPoint == null) add("Startpunkt nicht bestimmbar")
        if (geometry.endPoint == null) add("Endpunkt nicht bestimmbar")
    }

    // NOT_CHECKED is reported with the same in-progress text as CHECKING.
    when (plausibilityResult.status) {
        MissionPlausibilityStatus.NOT_CHECKED,
        MissionPlausibilityStatus.CHECKING -> add("Plausibilitaetspruefung laeuft")
        MissionPlausibilityStatus.IMPLAUSIBLE,
        MissionPlausibilityStatus.CHECK_ERROR -> add("Mission ist technisch unplausibel")
        MissionPlausibilityStatus.PLAUSIBLE,
        MissionPlausibilityStatus.PLAUSIBLE_WITH_WARNINGS -> Unit
    }
    // These flags are checked apart from the status, so an IMPLAUSIBLE result that also clears
    // isPlausibleForUploadPreparation adds the same text twice before distinct removes one.
    if (!plausibilityResult.isUsableForPreview) add("Missionsvorschau nicht verfuegbar")
    if (!plausibilityResult.isPlausibleForUploadPreparation) add("Mission ist technisch unplausibel")
    // Error texts are mapped case-insensitively by keyword in the order Sprung, Route,
    // Koordinaten, with the first match winning. So "Koordinaten-Sprung" becomes "Unplausibler
    // Wegpunktsprung", and unmatched texts pass through unchanged.
    plausibilityResult.errors.forEach { reason ->
        add(
            when {
                reason.contains("Sprung", ignoreCase = true) -> "Unplausibler Wegpunktsprung"
                reason.contains("Route", ignoreCase = true) -> "Keine gueltige Route"
                reason.contains("Koordinaten", ignoreCase = true) -> "Ungueltige Koordinaten"
                else -> reason
            }
        )
    }
}.distinct()

/**
 * Any one of the default, minimum or maximum altitude being present counts; the values themselves
 * are not checked.
 */
private val PreplannedMissionMetadata.hasAltitude: Boolean
    get() = defaultAltitudeMeters != null ||
        minAltitudeMeters != null ||
        maxAltitudeMeters != null

/**
 * Applies the same rule as hasAltitude to the three speed fields.
 */
private val PreplannedMissionMetadata.hasSpeed: Boolean
    get() = defaultSpeedMetersPerSecond != null ||
        minSpeedMetersPerSecond != null ||
        maxSpeedMetersPerSecond != null

/**
 * Maps each file status to a fixed text; only REQUIRED_FILES_MISSING and VALID look at the
 * archive's content flags.
 */
private fun missionFileBlockingReasons(missionFile: PreplannedMissionFile): List<String> = when (
    missionFile.validationStatus
) {
    MissionFileValidationStatus.NOT_SELECTED -> listOf("Keine KMZ-Missionsdatei ausgewählt")
    MissionFileValidationStatus.VALIDATING -> listOf("KMZ-Datei wird geprüft")
    MissionFileValidationStatus.INVALID_EXTENSION,
    MissionFileValidationStatus.INVALID_MIME_TYPE,
    MissionFileValidationStatus.INVALID_ARCHIVE,
    MissionFileValidationStatus.VALIDATION_ERROR -> listOf("Ungültige KMZ-Datei")
    MissionFileValidationStatus.SECURITY_LIMIT_EXCEEDED -> listOf("KMZ-Datei überschreitet zulässige Sicherheitsgrenzen")
    MissionFileValidationStatus.FILE_NOT_ACCESSIBLE -> listOf("KMZ-Datei ist nicht lesbar")
    // Here the text depends on the two content flags, not on the status; a VALID file with both
    // flags set yields no reason.
    MissionFileValidationStatus.REQUIRED_FILES_MISSING,
    MissionFileValidationStatus.VALID -> buildList {
        if (!missionFile.containsTemplateKml) add("template.kml fehlt")
        if (!missionFile.containsWaylinesWpml) add("waylines.wpml fehlt")
    }
}
