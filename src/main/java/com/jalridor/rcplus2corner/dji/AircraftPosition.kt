package com.jalridor.rcplus2corner.dji

/**
 * One telemetry sample of the aircraft. altitudeM falls back to the barometric altitude when not
 * passed; rtkAltitudeM and fallbackAltitudeM stay null when their source gives nothing.
 */
data class AircraftPosition(
    val lat: Double,
    val lng: Double,
    val baroAltitudeM: Double?,
    val horizontalAccuracyM: Double?,
    val satellites: Int?,
    val headingDegrees: Double?,
    val gimbalYawRelativeToAircraftDegrees: Double?,
    val timestampMillis: Long,
    val rtkAltitudeM: Double? = null,
    val fallbackAltitudeM: Double? = null,
    val altitudeM: Double? = baroAltitudeM
)
