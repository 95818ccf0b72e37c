package com.jalridor.rcplus2corner.mission

/**
 * Resultat af en automatisk preflight-kontrol: tilstand, besked og om kontrollen
 * blokerer missionsstart ([blocksMissionStart] er som standard `true`).
 */
data class AutomaticPreflightCheck(
    val state: PreflightSystemCheckState,
    val message: String,
    val blocksMissionStart: Boolean = true,
)
