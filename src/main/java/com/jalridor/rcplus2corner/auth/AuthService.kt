/*
 * Login contract that reports success or failure as an AuthResult value.
 */
package com.jalridor.rcplus2corner.auth

interface AuthService {
    fun login(email: String, password: String): AuthResult
}
