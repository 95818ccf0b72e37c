/*
 * Lists the states the DJI SDK registration can be in.
 */
package com.jalridor.rcplus2corner.dji

enum class DjiRegistrationState {
    NOT_REGISTERED,
    REGISTERING,
    REGISTERED,
    ERROR
}
