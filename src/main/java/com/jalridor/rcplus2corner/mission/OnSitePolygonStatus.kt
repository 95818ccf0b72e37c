/*
 * Lists the three outcomes of an on-site polygon check.
 */
package com.jalridor.rcplus2corner.mission

enum class OnSitePolygonStatus {
    INCOMPLETE,
    VALID,
    INVALID,
}
