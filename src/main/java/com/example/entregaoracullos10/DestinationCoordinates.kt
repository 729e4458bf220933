package com.example.entregaoracullos10

import android.content.Context
import android.location.Geocoder
import java.io.IOException
import java.util.Locale
import org.json.JSONObject

object DestinationCoordinates {

    class Coordinates(val latitude: Double, val longitude: Double) {
        /** "lat,lng", as a Maps route segment takes it. */
        val navigation get() = "$latitude,$longitude"
    }

    /**
     * The recipient's own latitude/longitude when it has both, else the Geocoder's first match for its
     * address, else null.
     */
    fun resolve(context: Context, recipient: JSONObject): Coordinates? {
        val latitude = recipient.optDouble("latitude")
        val longitude = recipient.optDouble("longitude")
        if (!latitude.isNaN() && !longitude.isNaN()) return Coordinates(latitude, longitude)
        val address = displayAddress(recipient)
        if (address.isBlank()) return null
        return try {
            Geocoder(context, Locale.getDefault()).getFromLocationName(address, 1)
                ?.firstOrNull()?.let { Coordinates(it.latitude, it.longitude) }
        } catch (_: IOException) {
            null
        }
    }

    fun displayAddress(recipient: JSONObject): String = recipient.optString("address")
}
