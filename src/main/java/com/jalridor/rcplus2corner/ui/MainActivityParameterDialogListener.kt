package com.jalridor.rcplus2corner.ui

import android.content.DialogInterface

import com.jalridor.rcplus2corner.mission.PvMissionProfile

import kotlin.jvm.functions.Function0

class MainActivityParameterDialogListener(
    private val firstInput: MainActivity.ParameterInput,
    private val profile: PvMissionProfile,
    private val secondInput: MainActivity.ParameterInput,
    private val thirdInput: MainActivity.ParameterInput,
    private val fourthInput: MainActivity.ParameterInput,
    private val fifthInput: MainActivity.ParameterInput,
    private val sixthInput: MainActivity.ParameterInput,
    private val seventhInput: MainActivity.ParameterInput,
    private val eighthInput: MainActivity.ParameterInput,
    private val ninthInput: MainActivity.ParameterInput,
    private val tenthInput: MainActivity.ParameterInput,
    private val eleventhInput: MainActivity.ParameterInput,
    private val activity: MainActivity,
    private val function: Function0<kotlin.Unit>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Forwards the click, every parameter input, the profile, the activity and the callback to
        // MainActivity.onParameterDialogConfirm. The argument order must match that method's
        // parameters: the eleven inputs share one type, so a swap still compiles.
        MainActivity.onParameterDialogConfirm(firstInput, profile, secondInput, thirdInput, fourthInput, fifthInput, sixthInput, seventhInput, eighthInput, ninthInput, tenthInput, eleventhInput, activity, function, dialog, which)
    }
}
