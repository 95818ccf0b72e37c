/*
 * A zero-argument callback that does nothing and returns null.
 */
package com.jalridor.rcplus2corner.ui

internal object PreplannedMissionScreenNoOp : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
