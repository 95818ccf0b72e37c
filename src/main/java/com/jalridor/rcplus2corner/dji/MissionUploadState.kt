/*
 * Names the states a mission upload can report, from idle to ready or failed.
 */
package com.jalridor.rcplus2corner.dji

enum class MissionUploadState {
    IDLE,
    VALIDATING,
    CONVERTING,
    UPLOADING,
    VERIFYING,
    READY,
    FAILED
}
