/*
 * Wraps a call to MainActivity.applyLayoutUpdate as a Runnable, capturing the session, index and
 * both layouts at construction so the update can run later.
 */
package com.jalridor.rcplus2corner.ui

import android.widget.LinearLayout

import com.jalridor.rcplus2corner.auth.AuthSession

class MainActivityLayoutUpdateRunnable(
    private val activity: MainActivity,
    private val session: AuthSession,
    private val index: Int,
    private val tiles: LinearLayout,
    private val status: LinearLayout
) : Runnable {
    override fun run() = activity.applyLayoutUpdate(session, index, tiles, status)
}
