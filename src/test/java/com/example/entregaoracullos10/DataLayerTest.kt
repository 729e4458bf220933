/*
 * Robolectric tests for the data layer. They cover a periodic sync driven through WorkManager's
 * test driver against a local backend stub, the selected trip's stop list and its reordering, and
 * coordinate resolution. OneAddressGeocoder stands in for the Geocoder, so only "Rua A, 1"
 * resolves, to (-1.5, -2.5). stops() flattens each stop into
 * "NUMBER:stop_key:destination_name:recipient", so one assertEquals checks both order and content.
 */
package com.example.entregaoracullos10

import android.location.Address
import android.location.Geocoder
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import unnamed.DatabaseHelper

/** A Geocoder that knows one address, as the real one would answer it. */
@Implements(Geocoder::class)
class OneAddressGeocoder {
    @Implementation
    fun getFromLocationName(name: String, maxResults: Int): List<Address> =
        if (name == "Rua A, 1") listOf(Address(Locale.ROOT).apply { latitude = -1.5; longitude = -2.5 }) else emptyList()
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [OneAddressGeocoder::class])
class DataLayerTest {

    private fun stops() = DatabaseHelper(context).getUniqueRecipientData()
        .map { "${it.getInt("NUMBER")}:${it.getString("stop_key")}:${it.optString("destination_name")}:${it.getJSONObject("recipient")}" }

    @Test
    fun syncWorkerReplacesTripsFromBackendAndKeepsLegacyRows() {
        // Captures the Cookie header the stub receives, to prove sync sends the stored session.
        var cookie: String? = null
        val server = startBackend {
            cookie = it.requestHeaders.getFirst("Cookie")
            // k2 comes before k1 in the reply. The assertion expects them in order of their number
            // field.
            200 to """{"trips":[{"id":"T9","state":"planned","selected":true,"deliveries":[
                {"stop_key":"k2","number":2,"destination_name":"Mercado","stop_state":"pending","recipient":{"address":"Rua B"}},
                {"stop_key":"k1","number":1,"destination_name":"Farmácia","stop_state":"done","recipient":{"address":"Rua A"}}]}]}"""
        }
        // Trip "OLD" must vanish after sync, while the trip-less "legacy" row must stay.
        insertTrip("OLD", "planned", listOf("x", 1, "Antiga", "pending", "{}"))
        insertTrip(null, "", listOf("legacy", 1, "Legado", "done", "{}"))
        SessionStore.save(context, "tok")
        WorkManagerTestInitHelper.initializeTestWorkManager(context)

        SyncWorker.schedule(context)
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("sync").get().single()
        // Meeting the network constraint makes the test driver run the worker. The assertions
        // below rely on it having finished when this call returns.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
        server.stop(0)

        assertEquals("connect.sid=tok", cookie)
        assertEquals(listOf("1:k1:Farmácia:{\"address\":\"Rua A\"}", "2:k2:Mercado:{\"address\":\"Rua B\"}"), stops())
        assertEquals("planned", TripStore(DatabaseHelper(context)).selected()?.getString("state"))
        val rows = DatabaseHelper(context).readableDatabase.rawQuery("SELECT stop_key FROM deliveries ORDER BY stop_key", null)
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        assertEquals(listOf("k1", "k2", "legacy"), rows)
    }

    @Test
    fun stopsOfTheSelectedTripComeOncePerStopInStoredOrderAndKeepTheSavedOrder() {
        // Stop "a" has rows 3 and 4, so it must appear once, at 3.
        insertTrip(
            "T1", "planned",
            listOf("b", 7, "B", "pending", "{}"),
            listOf("a", 3, "A", "pending", "{}"),
            listOf("a", 4, "A", "pending", "{}")
        )
        insertTrip("T2", "planned", listOf("other", 1, "Outra", "pending", "{}"))
        // The comparison sets selected to 1 for T1 and 0 for T2, so T2's stop must not appear.
        DatabaseHelper(context).writableDatabase.execSQL("UPDATE trips SET selected = (id = 'T1')")
        assertEquals(listOf("3:a:A:{}", "7:b:B:{}"), stops())

        DatabaseHelper(context).sortDatabaseByDestinations(listOf("b", "a"))

        // Both rows of "a" now hold 2, so it still appears once.
        assertEquals(listOf("1:b:B:{}", "2:a:A:{}"), stops())
    }

    @Test
    fun resolvesCoordinatesFromRecipientElseFromAddressElseNull() {
        assertEquals("-23.5,-46.6", DestinationCoordinates.resolve(context, JSONObject("""{"address":"Rua A, 1","latitude":-23.5,"longitude":-46.6}"""))?.navigation)
        // A null latitude gives NaN from optDouble, so resolve falls back to geocoding the
        // address.
        assertEquals("-1.5,-2.5", DestinationCoordinates.resolve(context, JSONObject("""{"address":"Rua A, 1","latitude":null}"""))?.navigation)
        // An unknown address and an empty recipient both give null.
        assertNull(DestinationCoordinates.resolve(context, JSONObject("""{"address":"Lugar Nenhum"}""")))
        assertNull(DestinationCoordinates.resolve(context, JSONObject("{}")))
    }
}
