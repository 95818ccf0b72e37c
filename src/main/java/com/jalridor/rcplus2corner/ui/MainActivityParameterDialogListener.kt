/*
 * Bridges a dialog button click to MainActivity.onParameterDialogConfirm. The constructor captures
 * the eleven parameter inputs, the mission profile, the activity and a completion callback.
 * onClick forwards all of them, together with the clicked dialog and button id, to that static
 * handler, so the listener itself holds no logic.
 */
package com.jalridor.rcplus2corner.ui

import android.content.DialogInterface

import com.jalridor.rcplus2corner.mission.PvMissionProfile

class MainActivityParameterDialogListener(
    private val altitudeInput: MainActivity.ParameterInput,
    private val profile: PvMissionProfile,
    private val speedInput: MainActivity.ParameterInput,
    private val gimbalPitchInput: MainActivity.ParameterInput,
    private val frontOverlapInput: MainActivity.ParameterInput,
    private val sideOverlapInput: MainActivity.ParameterInput,
    private val edgeOffsetInput: MainActivity.ParameterInput,
    private val groundWidthInput: MainActivity.ParameterInput,
    private val groundLengthInput: MainActivity.ParameterInput,
    private val captureModeInput: MainActivity.ParameterInput,
    private val cameraModeInput: MainActivity.ParameterInput,
    private val startPointModeInput: MainActivity.ParameterInput,
    private val activity: MainActivity,
    private val onConfirmed: () -> Unit
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Argument order must match the handler's parameter list. Every input has the same
        // ParameterInput type, so swapping two would still compile but would feed the wrong
        // values.
        MainActivity.onParameterDialogConfirm(altitudeInput, profile, speedInput, gimbalPitchInput, frontOverlapInput, sideOverlapInput, edgeOffsetInput, groundWidthInput, groundLengthInput, captureModeInput, cameraModeInput, startPointModeInput, activity, onConfirmed, dialog, which)
    }
}
