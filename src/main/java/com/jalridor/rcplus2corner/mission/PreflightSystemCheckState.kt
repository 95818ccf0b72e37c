package com.jalridor.rcplus2corner.mission

/** Zustände der automatischen Vorflug-Systemchecks. Nur OK gibt einen Check für den Start frei. */
enum class PreflightSystemCheckState {
    /**
     * Every state except OK blocks the start, including WARNING.
     */
    OK, WARNING, ERROR, UNAVAILABLE, NOT_CONNECTED, NOT_IMPLEMENTED
}
