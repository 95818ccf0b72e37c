package com.jalridor.rcplus2corner.wind

/** Default checklist; every item starts unchecked. */
fun defaultWindChecklist(): LinkedHashMap<String, Boolean> = linkedMapOf(
    "Anlagenkennung vor Ort bestaetigt" to false,
    "Aktuelle Gondelausrichtung geprueft" to false,
    "Aktuelle Rotorblattstellung geprueft" to false,
    "Rotorstillstand und Sicherung durch Betreiber bestaetigt" to false,
    "Sicherheitsabstand und Hindernisse geprueft" to false,
    "Wind, Sicht und Positionsqualitaet geprueft" to false,
    "Turmgrenzen und beide Rotorseiten vor Ort geprueft" to false
)
