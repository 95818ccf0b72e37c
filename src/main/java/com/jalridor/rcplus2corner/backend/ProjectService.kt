/*
 * Defines where released project assignments for a session come from. Only loadReleasedProjects
 * must be implemented; device status and event reporting have defaults, so an implementation that
 * supplies only the list still works.
 */
package com.jalridor.rcplus2corner.backend

import com.jalridor.rcplus2corner.auth.AuthSession
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.SignatureException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import org.json.JSONException

interface ProjectService {
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        SignatureException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        JSONException::class
    )
    fun loadReleasedProjects(session: AuthSession): List<ProjectAssignment>

    fun deviceStatus(): RcPlusDeviceStatus = RcPlusDeviceStatus()

    /**
     * By default no event is sent: the result is built with false and a fixed German message.
     */
    fun recordEvent(
        session: AuthSession,
        assignment: ProjectAssignment,
        eventType: String,
        metadata: Map<String, String> = emptyMap()
    ): RcPlusEventResult = RcPlusEventResult(false, "Statusrueckmeldung nicht angebunden.")
}
