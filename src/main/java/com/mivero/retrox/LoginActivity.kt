package com.mivero.retrox

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.fragment.app.FragmentActivity

/**
 * Pantalla de activación: el código ingresado se valida con AuthViewModel.
 * Con una sesión vigente pasa directo a MainActivity.
 */
class LoginActivity : FragmentActivity() {

    private val viewModel: AuthViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val etCode = findViewById<EditText>(R.id.et_code)
        val btnLogin = findViewById<TextView>(R.id.btn_login)
        val pbLoading = findViewById<ProgressBar>(R.id.pb_login)
        val tvMessage = findViewById<TextView>(R.id.tv_login_message)

        viewModel.loginState.observe(this) { estado ->
            pbLoading.visibility = if (estado is LoginResult.Loading) View.VISIBLE else View.GONE
            // Disabled while a login runs; Error turns it back on.
            btnLogin.isEnabled = estado !is LoginResult.Loading
            when (estado) {
                is LoginResult.Loading -> tvMessage.text = ""
                is LoginResult.Success -> irA(MainActivity::class.java)
                is LoginResult.Expired -> irA(ExpiredActivity::class.java)
                is LoginResult.Error -> tvMessage.text = estado.message
            }
        }

        btnLogin.setOnClickListener {
            viewModel.login(etCode.text.toString().trim())
        }

        // Sesión vigente (o servicio vencido): no hace falta pedir el código
        viewModel.checkAuthStatus()
    }

    private fun irA(activity: Class<*>) {
        startActivity(Intent(this, activity))
        finish()
    }
}
