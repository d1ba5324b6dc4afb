/*
 * Login outcomes: success, error with message, expired, or in progress.
 */
package com.mivero.retrox

sealed class LoginResult {
    object Success : LoginResult()
    data class Error(val message: String) : LoginResult()
    object Expired : LoginResult()
    object Loading : LoginResult()
}
