package com.example.entregaoracullos10

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import androidx.work.testing.WorkManagerTestInitHelper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import unnamed.DatabaseHelper

val context: Context get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until the condition holds; background work posts back on real threads. */
fun waitUntil(condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not met in time")
}

fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

/** A backend on loopback that answers every request through [handler]; ApiConfig points at it. */
fun startBackend(handler: (HttpExchange) -> Pair<Int, String>): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val (status, body) = handler(exchange)
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
        start()
        ApiConfig.baseUrl = "http://127.0.0.1:${address.port}"
    }

/** Inserts one trip and its stops as (stop_key, NUMBER, destination_name, stop_state, recipient). */
fun insertTrip(id: String?, state: String, vararg stops: List<Any?>) {
    val db = DatabaseHelper(context).writableDatabase
    if (id != null) db.execSQL("INSERT INTO trips (id, state, selected) VALUES (?, ?, 1)", arrayOf(id, state))
    stops.forEach {
        db.execSQL(
            "INSERT INTO deliveries (trip_id, stop_key, NUMBER, destination_name, stop_state, recipient) VALUES (?, ?, ?, ?, ?, ?)",
            arrayOf(id, *it.toTypedArray())
        )
    }
}

/** Starts NavBar as the app does after sign-in, with a test WorkManager behind SyncWorker. */
fun startNavBar(): NavBar {
    WorkManagerTestInitHelper.initializeTestWorkManager(context)
    return Robolectric.buildActivity(NavBar::class.java).setup().get()
}

/** Puts the device online on the given transport, or offline with none. */
fun setTransport(vararg transports: Int) {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    transports.forEach { shadowOf(capabilities).addTransportType(it) }
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

/** Gives the GPS provider a last fix at (latitude, longitude), with the permission granted. */
fun setGpsFix(latitude: Double, longitude: Double) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val location = Location(LocationManager.GPS_PROVIDER).apply { this.latitude = latitude; this.longitude = longitude }
    shadowOf(context.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
}
