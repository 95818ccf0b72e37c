/*
 * Runs a picked KMZ file through four stages on one background thread: file validation, metadata
 * parsing, geometry parsing and the plausibility check. After each stage it posts a new UI state
 * to the main looper, where update stores it and hands it to the caller's callback. The
 * millisecond timestamp taken at selection time serves as the job's token. Each posted block
 * compares it with the stored file's selectedAt and drops its state if they differ.
 */
package com.jalridor.rcplus2corner.ui

import android.content.ContentResolver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.jalridor.rcplus2corner.mission.KmzMissionFileValidator
import com.jalridor.rcplus2corner.mission.KmzMissionGeometryParser
import com.jalridor.rcplus2corner.mission.KmzMissionMetadataParser
import com.jalridor.rcplus2corner.mission.MissionFileValidationStatus
import com.jalridor.rcplus2corner.mission.MissionGeometryParseResult
import com.jalridor.rcplus2corner.mission.MissionMetadataParseResult
import com.jalridor.rcplus2corner.mission.MissionPlausibilityChecker
import com.jalridor.rcplus2corner.mission.MissionPlausibilityResult
import com.jalridor.rcplus2corner.mission.PreplannedMissionFile
import java.util.concurrent.Executors

/**
 * Zustandslogik für den Import einer vorgeplanten Mission.
 *
 * Der komplette Importlauf wird an den Auswahlzeitpunkt gebunden. Die Prüfung
 * läuft im Hintergrund, damit der UI-Thread frei bleibt, und ein langsamer
 * Lauf kann keine neuere Auswahl mit einer alten Datei überschreiben.
 */
class PreplannedMissionViewModel(
    contentResolver: ContentResolver
) {
    private val validator = KmzMissionFileValidator(contentResolver)
    private val metadataParser = KmzMissionMetadataParser(contentResolver)
    private val geometryParser = KmzMissionGeometryParser(contentResolver)
    private val plausibilityChecker = MissionPlausibilityChecker()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs jobs one after another, so a new selection waits until the previous job
     * finishes, and the stages of one job keep their order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Only update writes this field. It runs on the calling thread or in blocks posted to the main
     * looper, and the worker thread never reads the field.
     */
    private var state = PreplannedMissionFileUiState()

    fun currentState(): PreplannedMissionFileUiState = state

    fun validateSelection(uri: Uri, onStateChanged: (PreplannedMissionFileUiState) -> Unit) {
        val selectedAt = System.currentTimeMillis()
        val initialFile = PreplannedMissionFile(
            uri = uri.toString(),
            displayName = uri.lastPathSegment ?: "Ausgewählte Datei",
            null,
            null,
            validationStatus = MissionFileValidationStatus.VALIDATING,
            validationMessage = "KMZ-Datei wird geprüft",
            selectedAt = selectedAt
        )
        // This state is published before the job is queued, so the screen shows the checking state
        // at once and the results of any previous file are cleared.
        update(PreplannedMissionFileUiState(file = initialFile), onStateChanged)
        executor.execute {
            val result = validator.validate(uri, selectedAt)
            mainHandler.post {
                // Eine nachträglich entfernte oder durch eine neuere Datei ersetzte
                // Auswahl darf niemals durch einen alten Hintergrundjob überschrieben werden.
                if (state.file.selectedAt == selectedAt) {
                    update(PreplannedMissionFileUiState(file = result.file), onStateChanged)
                }
            }
            // The check is made on the worker thread from the result itself, not from state, so a
            // superseded job still runs every stage and only its posts are discarded.
            if (result.file.isValidForMissionStart) {
                // Nur gültige KMZ-Dateien werden weiter ausgewertet.
                mainHandler.post {
                    if (state.file.selectedAt == selectedAt) {
                        update(
                            PreplannedMissionFileUiState(
                                file = result.file,
                                metadataParseResult = MissionMetadataParseResult.parsing(),
                                geometryParseResult = MissionGeometryParseResult.notParsed(),
                                plausibilityResult = MissionPlausibilityResult.notChecked()
                            ),
                            onStateChanged
                        )
                    }
                }
                val metadataResult = metadataParser.parse(uri, result.file)
                mainHandler.post {
                    if (state.file.selectedAt == selectedAt) {
                        update(
                            PreplannedMissionFileUiState(
                                file = result.file,
                                metadataParseResult = metadataResult,
                                geometryParseResult = MissionGeometryParseResult.parsing(),
                                plausibilityResult = MissionPlausibilityResult.notChecked()
                            ),
                            onStateChanged
                        )
                    }
                }
                val geometryResult = geometryParser.parse(uri, result.file)
                mainHandler.post {
                    if (state.file.selectedAt == selectedAt) {
                        update(
                            PreplannedMissionFileUiState(
                                file = result.file,
                                metadataParseResult = metadataResult,
                                geometryParseResult = geometryResult,
                                plausibilityResult = MissionPlausibilityResult.checking()
                            ),
                            onStateChanged
                        )
                    }
                }
                // The check receives whatever geometry and metadata the parsers returned, which
                // may be null.
                val plausibilityResult = plausibilityChecker.check(
                    geometry = geometryResult.geometry,
                    metadata = metadataResult.metadata
                )
                mainHandler.post {
                    if (state.file.selectedAt == selectedAt) {
                        update(
                            PreplannedMissionFileUiState(
                                file = result.file,
                                metadataParseResult = metadataResult,
                                geometryParseResult = geometryResult,
                                plausibilityResult = plausibilityResult
                            ),
                            onStateChanged
                        )
                    }
                }
            }
        }
    }

    /**
     * Resets to the default state. A running job is not stopped, and its posted blocks apply only
     * if the reset file's selectedAt equals the job's timestamp.
     */
    fun clearSelection(onStateChanged: (PreplannedMissionFileUiState) -> Unit) {
        update(PreplannedMissionFileUiState(), onStateChanged)
    }

    /**
     * Interrupts the running job and drops queued ones. Calling validateSelection afterwards makes
     * execute throw RejectedExecutionException. Blocks already posted to the main handler are not
     * removed.
     */
    fun dispose() {
        executor.shutdownNow()
    }

    /**
     * State is stored before the callback runs, so a callback that calls currentState sees the new
     * value.
     */
    private fun update(
        newState: PreplannedMissionFileUiState,
        onStateChanged: (PreplannedMissionFileUiState) -> Unit
    ) {
        state = newState
        onStateChanged(newState)
    }
}
