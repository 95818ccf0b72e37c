package com.jalridor.rcplus2corner.map

/** Aktiver kortoverlay for den integrerede rutekort-preview. */
enum class MapMode {
    /**
     * Declaration order sets ordinal and entries order; reordering changes both.
     */
    KARTE,
    SATELLIT,
    HYBRID,
    LIVE_VIEW,
}
