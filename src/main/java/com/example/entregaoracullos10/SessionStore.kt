package com.example.entregaoracullos10

import android.content.Context

/** The session token (the backend's connect.sid cookie), kept in the prefs "MyAppPrefs". */
object SessionStore {
    private const val KEY = "sessionToken"

    private fun prefs(context: Context) = context.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)

    fun read(context: Context): String? = prefs(context).getString(KEY, null)

    fun save(context: Context, token: String) = prefs(context).edit().putString(KEY, token).apply()

    // Also drops the user's name and image that sign-in stored.
    fun clear(context: Context) =
        prefs(context).edit().remove(KEY).remove("responseName").remove("responseImage").apply()
}
