/*
 * Defines every German phrase the drone copilot can announce as a closed set of messages, each
 * carrying a spoken text and a CopilotPriority. Fixed announcements are singleton objects.
 * Announcements with values are data classes that build their text once in the constructor call,
 * passing numbers and names through CopilotSpeechPolicy helpers (formatNumber, cleanName,
 * clampBatteryLevel). Priority defaults to NORMAL, and single entries raise it to IMPORTANT or
 * CRITICAL. Because text and priority are fixed at construction, a consumer only reads them and
 * never recomputes them.
 */
package com.jalridor.rcplus2corner.copilot

/**
 * Sealed, so a `when` over a CopilotMessage can be exhaustive without an else branch; adding a
 * subclass forces every such `when` to handle it. Both properties are set once by the superclass
 * constructor call in each subclass.
 */
sealed class CopilotMessage(
    val text: String,
    val priority: CopilotPriority = CopilotPriority.NORMAL
) {
    /**
     * Passes no priority, so it takes the NORMAL default, like every object here that names only a
     * text.
     */
    object Welcome : CopilotMessage("Herzlich willkommen. Ich bin dein Copilot und führe dich durch die Mission.")

    /**
     * Negative distances are clamped before formatting, so DistanceToTarget(-3.5) speaks
     * formatNumber(0.0) and never a negative number. The data class equality still compares the
     * raw meters value, not the spoken text.
     */
    data class DistanceToTarget(val meters: Double) : CopilotMessage(
        "Entfernung zum Ziel: ${CopilotSpeechPolicy.formatNumber(meters.coerceAtLeast(0.0))} Meter."
    )

    object RouteContinues : CopilotMessage("Flugroute wird fortgesetzt.")
    object MissionUploading : CopilotMessage("Mission wird geladen.")
    /**
     * One of the few status confirmations raised to IMPORTANT; the neighbouring MissionUploading
     * and MissionStarted stay NORMAL.
     */
    object MissionReady : CopilotMessage("Mission bereit.", CopilotPriority.IMPORTANT)
    object MissionStarted : CopilotMessage("Mission gestartet.")
    object DescentStarted : CopilotMessage("Sinkflug gestartet.")
    object DescentCompleted : CopilotMessage("Sinkflug abgeschlossen.")
    object AltitudeStable : CopilotMessage("Höhe stabil.")
    /**
     * Fixed phrases for the four named corners; FlyToPoint and FlyToCorner build the same wording
     * for any letter at runtime.
     */
    object FlyToPointA : CopilotMessage("Fliege Punkt A an.")
    object FlyToPointB : CopilotMessage("Fliege Punkt B an.")
    object FlyToPointC : CopilotMessage("Fliege Punkt C an.")
    object FlyToPointD : CopilotMessage("Fliege Punkt D an.")
    object LandingStarted : CopilotMessage("Landung wird eingeleitet.", CopilotPriority.IMPORTANT)
    object MissionCompleted : CopilotMessage("Mission erfolgreich abgeschlossen.")
    object SystemReady : CopilotMessage("System bereit.")
    /**
     * The corner name is cleaned first and only then uppercased. For example, if cleanName returns
     * "b", the text reads "Punkt B erfasst." with IMPORTANT priority.
     */
    data class PointCaptured(val corner: String) : CopilotMessage(
        "Punkt ${CopilotSpeechPolicy.cleanName(corner).uppercase()} erfasst.",
        CopilotPriority.IMPORTANT
    )
    object PolygonCreated : CopilotMessage("Alle Punkte erfasst. Polygon wird erstellt.")
    object PleaseCheck : CopilotMessage("Bitte überprüfen.", CopilotPriority.IMPORTANT)
    object ActionNotPossible : CopilotMessage("Aktion nicht möglich.", CopilotPriority.IMPORTANT)
    object InputNotPossible : CopilotMessage("Eingabe nicht möglich.", CopilotPriority.IMPORTANT)
    object VisibilityReduced : CopilotMessage("Sicht eingeschränkt.", CopilotPriority.IMPORTANT)
    object MissionPaused : CopilotMessage("Mission pausiert.")
    object MissionResumed : CopilotMessage("Mission wird fortgesetzt.")
    object FlyToNextWaypoint : CopilotMessage("Fliege den nächsten Wegpunkt an.")
    object FlightBegins : CopilotMessage("Flug beginnt.")
    object Attention : CopilotMessage("Achtung.", CopilotPriority.IMPORTANT)
    object CaptureStart : CopilotMessage("Aufnahme starten.")
    object CaptureFinished : CopilotMessage("Aufnahme beendet.")
    object AlignCamera : CopilotMessage("Kamera ausrichten.")
    object FlightFinished : CopilotMessage("Flug beendet.")
    object MinAltitudeReached : CopilotMessage("Mindesthöhe erreicht.", CopilotPriority.IMPORTANT)
    object BackwardSlowly : CopilotMessage("Langsam rückwärts.")
    object CameraCentered : CopilotMessage("Kamera zentriert.")
    object CameraUp : CopilotMessage("Kamera nach oben.")
    object CameraDown : CopilotMessage("Kamera nach unten.")
    object ClimbSlowly : CopilotMessage("Steige langsam.")
    object ContinueWithCaution : CopilotMessage("Flug mit Vorsicht fortsetzen.", CopilotPriority.IMPORTANT)
    object ReduceSpeed : CopilotMessage("Geschwindigkeit reduzieren.")
    object IncreaseSpeed : CopilotMessage("Geschwindigkeit erhöhen.")
    object DescendSlowly : CopilotMessage("Sinke langsam.")
    object ObstacleAhead : CopilotMessage("Achtung. Hindernis voraus.", CopilotPriority.IMPORTANT)
    /**
     * Speaks exactly the same words as ObstacleAhead and differs only in being CRITICAL. A
     * consumer that must tell the two apart has to use the type or priority, not the text.
     */
    object ObstacleImmediateAhead : CopilotMessage("Achtung. Hindernis voraus.", CopilotPriority.CRITICAL)
    object ObstacleLeft : CopilotMessage("Hindernis links.", CopilotPriority.IMPORTANT)
    object ObstacleRight : CopilotMessage("Hindernis rechts.", CopilotPriority.IMPORTANT)
    object ObstacleAbove : CopilotMessage("Hindernis oberhalb.", CopilotPriority.IMPORTANT)
    object ObstacleBelow : CopilotMessage("Hindernis unterhalb.", CopilotPriority.IMPORTANT)
    object KeepSafetyDistance : CopilotMessage("Sicherheitsabstand einhalten.", CopilotPriority.IMPORTANT)
    object SafetyLimitReached : CopilotMessage("Sicherheitsgrenze erreicht.", CopilotPriority.IMPORTANT)
    object HoldPosition : CopilotMessage("Position halten.")
    object PositionReached : CopilotMessage("Position erreicht.")
    object ChangeFlightMode : CopilotMessage("Flugmodus wechseln.")
    /**
     * The four fixed-height climb phrases are NORMAL, whereas ClimbTo with a computed height is
     * IMPORTANT.
     */
    object ClimbToTenMeters : CopilotMessage("Steige auf zehn Meter.")
    object ClimbToSevenMeters : CopilotMessage("Steige auf sieben Meter.")
    object ClimbToFiveMeters : CopilotMessage("Steige auf fünf Meter.")
    object ClimbToThreeMeters : CopilotMessage("Steige auf drei Meter.")
    /**
     * Unlike DistanceToTarget and Speed, meters is handed to formatNumber unchanged, so whatever
     * sign the caller passes reaches the formatter.
     */
    data class ClimbTo(val meters: Double) : CopilotMessage(
        "Steige auf ${CopilotSpeechPolicy.formatNumber(meters)} Meter.",
        CopilotPriority.IMPORTANT
    )
    object NavigateToTarget : CopilotMessage("Navigiere zum Ziel.")
    object TargetReached : CopilotMessage("Ziel erreicht.")
    object HoldAltitude : CopilotMessage("Halte die aktuelle Flughöhe.")
    object YawLeft : CopilotMessage("Gier nach links.")
    object YawRight : CopilotMessage("Gier nach rechts.")
    object RadioSignalStable : CopilotMessage("Funksignal stabil.")
    object HomepointSet : CopilotMessage("Homepunkt wurde gesetzt.")
    object WaypointReached : CopilotMessage("Wegpunkt erfolgreich erreicht.")
    object LastMissionPointReached : CopilotMessage("Letzter Missionspunkt erreicht.")
    object NextMissionPoint : CopilotMessage("Nächster Missionspunkt.")
    object MotorsStopping : CopilotMessage("Motoren werden abgeschaltet.")
    object Hover : CopilotMessage("Schweben.")
    object MaxAltitudeReached : CopilotMessage("Maximale Flughöhe erreicht.", CopilotPriority.IMPORTANT)
    object ForwardSlowly : CopilotMessage("Langsam vorwärts.")
    object GpsInvalid : CopilotMessage("GPS ungenau.", CopilotPriority.IMPORTANT)
    object GpsStable : CopilotMessage("GPS-Signal stabil.")
    object RightSlowly : CopilotMessage("Langsam nach rechts.")
    object RtkFound : CopilotMessage("RTK gefunden.")
    object SatelliteSignalImproved : CopilotMessage("Satellitensignal verbessert.")
    object SignalWeak : CopilotMessage("Signal schwach.", CopilotPriority.IMPORTANT)
    object DescendToFiveMeters : CopilotMessage("Sinke auf fünf Meter.")
    object DescendToSevenMeters : CopilotMessage("Sinke auf sieben Meter.")
    object LeftSlowly : CopilotMessage("Langsam nach links.")
    object AllSystemsReady : CopilotMessage("Alle Systeme einsatzbereit.")
    object BatterySufficient : CopilotMessage("Akkustand ausreichend.")
    object MissionCanStart : CopilotMessage("Mission kann gestartet werden.")
    object MissionCalculating : CopilotMessage("Mission wird berechnet.")
    object MissionCalculated : CopilotMessage("Fluglinien erstellt.")
    object FlightControlConnected : CopilotMessage("Flugsteuerung verbunden.")
    /**
     * One CRITICAL announcement reports both the lost RTK link and the paused capture.
     */
    object RtkLost : CopilotMessage("RTK-Verbindung verloren. Erfassung pausiert.", CopilotPriority.CRITICAL)
    object MissionGuide : CopilotMessage("Ich begleite dich durch die gesamte Mission.")
    object DroneConnected : CopilotMessage("Verbindung zur Drohne hergestellt.")
    object MissionUploadFailed : CopilotMessage(
        "Mission konnte nicht in die Drohne geladen werden.",
        CopilotPriority.CRITICAL
    )
    /**
     * The name is cleaned but not uppercased, unlike PointCaptured, FlyToPoint and FlyToCorner, so
     * its letter case is kept as cleanName returns it.
     */
    data class Waypoint(val name: String) : CopilotMessage(
        "Fliege Wegpunkt ${CopilotSpeechPolicy.cleanName(name)} an."
    )
    object LandingApproachStable : CopilotMessage("Landeanflug stabil.")
    object WindIncreased : CopilotMessage("Windgeschwindigkeit erhöht.", CopilotPriority.IMPORTANT)
    object WeatherWorsening : CopilotMessage("Wetterbedingungen verschlechtern sich.", CopilotPriority.IMPORTANT)
    object LandingRecommended : CopilotMessage("Landung wird empfohlen.", CopilotPriority.IMPORTANT)
    object MissionSafetyAborted : CopilotMessage(
        "Mission aus Sicherheitsgründen abgebrochen.",
        CopilotPriority.CRITICAL
    )
    object ReturnFlightRecommended : CopilotMessage("Rückflug empfohlen.", CopilotPriority.IMPORTANT)
    object LandingCompleted : CopilotMessage("Landung erfolgreich.")
    /**
     * clampBatteryLevel runs twice, once for the spoken number and once for the priority choice.
     * Both therefore see the same clamped value, and the announced percentage always matches the
     * priority. If the clamp leaves 20 unchanged, the result is IMPORTANT; with 21 it is NORMAL.
     */
    data class BatteryLevel(val percent: Int) : CopilotMessage(
        "Akkustand ${CopilotSpeechPolicy.clampBatteryLevel(percent)} Prozent.",
        if (CopilotSpeechPolicy.clampBatteryLevel(percent) <= 20) {
            CopilotPriority.IMPORTANT
        } else {
            CopilotPriority.NORMAL
        }
    )
    object BatteryLow : CopilotMessage("Niedriger Akkustand.", CopilotPriority.IMPORTANT)
    /**
     * The fixed battery phrases set priority by hand: twenty and thirty percent are IMPORTANT,
     * fifty percent is NORMAL. BatteryLevel instead applies its own threshold of 20 or below.
     */
    object BatteryTwentyPercent : CopilotMessage("Akkustand zwanzig Prozent.", CopilotPriority.IMPORTANT)
    object BatteryThirtyPercent : CopilotMessage("Akkustand dreißig Prozent.", CopilotPriority.IMPORTANT)
    object BatteryFiftyPercent : CopilotMessage("Akkustand fünfzig Prozent.")
    object ReturnFlightStarted : CopilotMessage("Rückflug wird eingeleitet.")
    object ReturnToStart : CopilotMessage("Rückkehr zum Startpunkt.")
    object BatteryCritical : CopilotMessage(
        "Kritischer Akkustand. Bitte sofort landen.",
        CopilotPriority.CRITICAL
    )
    object LandImmediately : CopilotMessage("Bitte jetzt landen.", CopilotPriority.CRITICAL)
    /**
     * Negative counts are spoken as zero: SatelliteCount(-2) gives "Satelliten empfangen: 0.". The
     * Int is inserted as is, without formatNumber.
     */
    data class SatelliteCount(val count: Int) : CopilotMessage("Satelliten empfangen: ${count.coerceAtLeast(0)}.")
    object OneSecondRemaining : CopilotMessage("Noch eine Sekunde.")
    object NavigateHome : CopilotMessage("Navigiere zum Homepunkt.")
    /**
     * A blank message (empty or only whitespace) is replaced in the spoken text by the same phrase
     * PleaseCheck uses. The message property keeps the original string, so message and text can
     * differ. The caller's priority is applied either way.
     */
    data class Custom(
        val message: String,
        val messagePriority: CopilotPriority = CopilotPriority.NORMAL
    ) : CopilotMessage(message.ifBlank { "Bitte überprüfen." }, messagePriority)

    object MissionAborted : CopilotMessage("Mission abgebrochen.", CopilotPriority.IMPORTANT)
    object DroneNotConnected : CopilotMessage("Drohne nicht verbunden.", CopilotPriority.IMPORTANT)
    object ConnectionLost : CopilotMessage(
        "Verbindung zur Drohne unterbrochen.",
        CopilotPriority.CRITICAL
    )
    object ConnectionRestored : CopilotMessage("Verbindung wiederhergestellt.")
    object CommandExecuting : CopilotMessage("Befehl wird ausgeführt.")
    object CommandCompleted : CopilotMessage("Befehl abgeschlossen.")
    object CheckLandingZone : CopilotMessage("Bitte Landeplatz prüfen.", CopilotPriority.IMPORTANT)
    /**
     * Builds the same text format as FlyToCorner. FlyToPoint("c") and FlyToCorner("c") speak
     * identically but, as different data classes, are never equal to each other.
     */
    data class FlyToPoint(val point: String) : CopilotMessage(
        "Fliege Punkt ${CopilotSpeechPolicy.cleanName(point).uppercase()} an."
    )
    object CheckFlightPath : CopilotMessage("Flugbahn prüfen.", CopilotPriority.IMPORTANT)
    data class FlyToCorner(val corner: String) : CopilotMessage(
        "Fliege Punkt ${CopilotSpeechPolicy.cleanName(corner).uppercase()} an."
    )
    object CourseConfirmed : CopilotMessage("Kurs bestätigt.")
    object CourseAdjusting : CopilotMessage("Kurs wird angepasst.")
    object FlightContinues : CopilotMessage("Flug wird fortgesetzt.")
    object FlyAttentively : CopilotMessage("Bitte aufmerksam fliegen.", CopilotPriority.IMPORTANT)
    object StrongWind : CopilotMessage(
        "Achtung. Der Wind ist zu stark. Bitte landen.",
        CopilotPriority.CRITICAL
    )
    object StabilizeDrone : CopilotMessage("Drohne stabil halten.", CopilotPriority.IMPORTANT)
    /**
     * Altitude is formatted without clamping, so a negative value reaches formatNumber as given.
     * Speed, on the next line, clamps to zero first.
     */
    data class CurrentAltitude(val meters: Double) : CopilotMessage("Höhe ${CopilotSpeechPolicy.formatNumber(meters)} Meter.")
    /**
     * A negative kmh is spoken as zero. For example, Speed(-1.2) formats 0.0.
     */
    data class Speed(val kmh: Double) : CopilotMessage("Geschwindigkeit ${CopilotSpeechPolicy.formatNumber(kmh.coerceAtLeast(0.0))} Kilometer pro Stunde.")
    /**
     * Marked IMPORTANT. The word "etwa" signals an approximate target height, and meters goes to
     * formatNumber unclamped.
     */
    data class DescendTo(val meters: Double) : CopilotMessage(
        "Sinke jetzt auf etwa ${CopilotSpeechPolicy.formatNumber(meters)} Meter.",
        CopilotPriority.IMPORTANT
    )
    /**
     * Wind speed is formatted without clamping and stays NORMAL. The separate WindIncreased and
     * StrongWind objects carry the raised priorities.
     */
    data class WindSpeed(val kmh: Double) : CopilotMessage("Windgeschwindigkeit ${CopilotSpeechPolicy.formatNumber(kmh)} Kilometer pro Stunde.")
    /**
     * Negative minutes are spoken as zero, and the Int is inserted directly without formatNumber,
     * so EstimatedFlightTime(-5) reads "Geschätzte Flugzeit 0 Minuten.".
     */
    data class EstimatedFlightTime(val minutes: Int) : CopilotMessage("Geschätzte Flugzeit ${minutes.coerceAtLeast(0)} Minuten.")
    object VideoRecording : CopilotMessage("Videoaufnahme läuft.")
    object VideoRecordingFinished : CopilotMessage("Videoaufnahme beendet.")
    object PhotoCaptured : CopilotMessage("Foto aufgenommen.")
}
