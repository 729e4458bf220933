/*
 * Robolectric tests of sign-in through MainActivity and log-out from NavBar's drawer, each against
 * a local backend stub. The stub's handler records the request and returns a status and a body.
 * signIn builds a fresh MainActivity, consumes the permission request it starts, fills the form
 * and clicks. logOutAnswered stores a session and a name, taps the log-out item and records the
 * method, path and cookie that reached the server. The tests then check what MyAppPrefs kept or
 * lost and which activity started.
 */
package com.example.entregaoracullos10

import android.content.Context
import android.content.Intent
import android.widget.EditText
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    private fun signIn(email: String, password: String): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Robolectric records the location permission request as a started activity. Taking it
        // here leaves nextStartedActivity for NavBar.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).nextStartedActivity.action)
        activity.findViewById<EditText>(R.id.emailEditText).setText(email)
        activity.findViewById<EditText>(R.id.passwordEditText).setText(password)
        activity.findViewById<android.view.View>(R.id.loginButton).performClick()
        return activity
    }

    private fun prefs() = context.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)

    @Test
    fun signInStoresSessionNameAndImageAndOpensNavBar() {
        var body = ""
        val server = startBackend {
            body = it.requestBody.bufferedReader().readText()
            // The attributes after the semicolon must not end up in the stored token.
            it.responseHeaders.add("Set-Cookie", "connect.sid=s%3Aabc; Path=/; HttpOnly")
            200 to """{"name":"Ana","image":"aW1n"}"""
        }
        val activity = signIn("ana@example.com", "segredo")

        // peek leaves the started activity in place for the assertion below.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        server.stop(0)
        assertEquals(NavBar::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // The body is compared as exact text, so both key order and escaping matter.
        assertEquals("""{"email":"ana@example.com","password":"segredo"}""", body)
        assertEquals("s%3Aabc", SessionStore.read(context))
        assertEquals("Ana", prefs().getString("responseName", null))
        assertEquals("aW1n", prefs().getString("responseImage", null))
    }

    @Test
    fun refusedSignInShowsErrorAndStays() {
        val server = startBackend { 401 to """{"error":"invalid"}""" }
        val activity = signIn("ana@example.com", "errada")

        waitUntil { latestToast() != null }
        server.stop(0)
        // A 401 takes the failure path: no token is stored, nothing starts, and the activity stays
        // open.
        assertEquals("Erro: Falha ao entrar: verifique e-mail e senha", latestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(SessionStore.read(context))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun storedSessionGoesStraightToNavBar() {
        SessionStore.save(context, "tok")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The stored token alone routes the launch to NavBar, with no form involved.
        assertEquals(NavBar::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    private fun logOutAnswered(status: Int): NavBar {
        SessionStore.save(context, "tok")
        prefs().edit().putString("responseName", "Ana").commit()
        var cookie: String? = null
        val server = startBackend {
            cookie = "${it.requestMethod} ${it.requestURI} ${it.requestHeaders.getFirst("Cookie")}"
            status to ""
        }
        val activity = startNavBar()
        ShadowToast.reset()
        activity.findViewById<NavigationView>(R.id.navView).menu.performIdentifierAction(R.id.nav_logout, 0)
        // For 500 no activity start is expected, so only the toast is awaited.
        waitUntil { latestToast() != null && (status == 500 || shadowOf(activity).peekNextStartedActivity() != null) }
        server.stop(0)
        assertEquals("POST /v1/mobile/auth/logout connect.sid=tok", cookie)
        return activity
    }

    @Test
    fun logOutAcceptedOrSessionUnknownClearsSessionAndOpensMainActivityOnClearedTask() {
        // A 204 and a 401 both count as logged out. Each clears the token and name and opens
        // MainActivity on a cleared task.
        for (status in listOf(204, 401)) {
            val activity = logOutAnswered(status)
            assertEquals("Sucesso: Deslogado com sucesso", latestToast())
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(MainActivity::class.java.name, intent.component?.className)
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)
            assertNull(SessionStore.read(context))
            assertNull(prefs().getString("responseName", null))
        }
    }

    @Test
    fun logOutRefusedByServerKeepsSession() {
        val activity = logOutAnswered(500)
        // A 500 keeps the token and starts nothing.
        assertEquals("Erro: Falha ao deslogar", latestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("tok", SessionStore.read(context))
    }
}
