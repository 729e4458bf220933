/*
 * Chooses the first screen and signs the user in. onCreate checks SessionStore first: with a
 * stored token it hands over to NavBar and finishes without inflating any layout. Otherwise it
 * shows the login form and asks for fine location. A tap on the login button reads both fields on
 * the main thread and runs signIn on an IO coroutine. signIn posts its outcome back with
 * runOnUiThread: it either stores the token, name and image and opens NavBar, or it shows an error
 * toast.
 */
package com.example.entregaoracullos10

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.res.ResourcesCompat
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import www.sanju.motiontoast.MotionToast
import www.sanju.motiontoast.MotionToastStyle

/**
 * Launcher. With a stored session it goes straight to [NavBar]; else it signs the user in and stores
 * the session, the name and the image that the drawer header shows.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning before setContentView means the login form is never inflated while a session
        // exists.
        if (SessionStore.read(this) != null) {
            openNavBar()
            return
        }
        setContentView(R.layout.activity_main)
        // The route in Maps starts at the last GPS fix, which needs this permission.
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)

        findViewById<Button>(R.id.loginButton).setOnClickListener {
            val email = findViewById<EditText>(R.id.emailEditText).text.toString()
            val password = findViewById<EditText>(R.id.passwordEditText).text.toString()
            // Only the network call runs on the IO dispatcher. The scope is created here and is
            // not tied to this activity's lifecycle.
            CoroutineScope(Dispatchers.IO).launch { signIn(email, password) }
        }
    }

    private fun signIn(email: String, password: String) {
        try {
            val connection = URL(ApiConfig.baseUrl + "/v1/mobile/auth/login").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use {
                it.write(JSONObject().put("email", email).put("password", password).toString().toByteArray())
            }
            // The token is the text between connect.sid= and the next semicolon. Example:
            // "connect.sid=s%3Aabc; Path=/" gives "s%3Aabc". With no such cookie the "" default
            // leaves it empty, so sign-in counts as failed even on 200.
            val token = connection.getHeaderField("Set-Cookie")?.substringAfter("connect.sid=", "")?.substringBefore(";")
            if (connection.responseCode == 200 && !token.isNullOrEmpty()) {
                val user = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                SessionStore.save(this, token)
                getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE).edit()
                    .putString("responseName", user.optString("name"))
                    .putString("responseImage", user.optString("image"))
                    .apply()
                runOnUiThread { openNavBar() }
                // This return skips the error toast. Every other path falls through to it,
                // including a thrown exception.
                return
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        runOnUiThread {
            MotionToast.createColorToast(
                this,
                "Erro",
                "Falha ao entrar: verifique e-mail e senha",
                MotionToastStyle.ERROR,
                MotionToast.GRAVITY_BOTTOM,
                MotionToast.LONG_DURATION,
                ResourcesCompat.getFont(this, www.sanju.motiontoast.R.font.helvetica_regular)
            )
        }
    }

    private fun openNavBar() {
        startActivity(Intent(this, NavBar::class.java))
        // finish drops the login screen, so Back from NavBar does not come back here.
        finish()
    }
}
