package com.jalridor.rcplus2corner.map

/** Active map overlay of the integrated route map preview. */
enum class MapMode {
    /**
     * Declaration order sets ordinal and entries order; reordering changes both.
     */
    KARTE,
    SATELLIT,
    HYBRID,
    LIVE_VIEW,
}
