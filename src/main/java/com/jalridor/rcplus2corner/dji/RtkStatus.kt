/*
 * RTK positioning levels; RtkStatusProvider maps DJI positioning solutions onto them.
 */
package com.jalridor.rcplus2corner.dji

enum class RtkStatus {
    UNKNOWN,
    NONE,
    SINGLE,
    FLOAT,
    FIX
}
