/*
 * Lists seven registration states for an RC Plus device.
 */
package com.jalridor.rcplus2corner.backend

enum class RcPlusDeviceRegistrationState {
    UNREGISTERED,
    REGISTRATION_REQUESTED,
    WAITING_FOR_APPROVAL,
    ACTIVE,
    AUTHENTICATED,
    REVOKED,
    ERROR
}
