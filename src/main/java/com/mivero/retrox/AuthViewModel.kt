/*
 * Exposes the login outcome to the UI as LiveData. login posts Loading, then runs the repository
 * login in viewModelScope and maps the result to Success, Expired or Error. A successful server
 * login still becomes Expired when the local DeviceIdManager check reports the service as expired.
 * checkAuthStatus is a synchronous check in which local expiry takes precedence over a stored
 * session.
 */
package com.mivero.retrox

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class AuthViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = RetroxRepository(application)

    private val _loginState = MutableLiveData<LoginResult>()
    val loginState: LiveData<LoginResult> get() = _loginState

    fun login(code: String) {
        // Loading is set on the calling thread before the coroutine starts, so observers see it
        // before any result.
        _loginState.value = LoginResult.Loading
        viewModelScope.launch {
            val result = repository.login(code)
            result.onSuccess { response ->
                // Chequeo local del vencimiento del servicio
                if (DeviceIdManager.estaServicioVencido(getApplication())) {
                    _loginState.value = LoginResult.Expired
                } else {
                    _loginState.value = LoginResult.Success
                }
            }
            result.onFailure { error ->
                val msg = error.message ?: "Error desconocido"
                when {
                    msg == "EXPIRED" -> {
                        _loginState.value = LoginResult.Expired
                    }
                    // Formato: DEVICE_LIMIT:<max>:<actual>
                    msg.startsWith("DEVICE_LIMIT") -> {
                        // Example: "DEVICE_LIMIT:3:3" splits into ["DEVICE_LIMIT","3","3"] and
                        // displays as (3/3). A missing field displays as "?".
                        val parts = msg.split(":")
                        val max = parts.getOrNull(1) ?: "?"
                        val current = parts.getOrNull(2) ?: "?"
                        _loginState.value = LoginResult.Error(
                            "Límite de dispositivos alcanzado ($current/$max). Pedí un dispositivo extra en tu cuenta."
                        )
                    }
                    else -> {
                        _loginState.value = LoginResult.Error(msg)
                    }
                }
            }
        }
    }

    fun checkAuthStatus() {
        if (DeviceIdManager.estaServicioVencido(getApplication())) {
            _loginState.value = LoginResult.Expired
            return
        }
        // If neither check applies, no value is posted, so loginState keeps its previous value.
        if (repository.isUserLoggedIn()) {
            _loginState.value = LoginResult.Success
        }
    }
}
