/*
 * Downloads the trips with the stored session cookie and rewrites the local tables from the reply
 * inside one transaction. Rows with a trip_id are wiped and reinserted, while deliveries whose
 * trip_id is NULL survive every sync. A status other than 200 throws before the database is
 * opened. A reply that fails to parse throws inside the transaction, which then rolls back and
 * keeps the old rows.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import com.example.entregaoracullos10.ApiConfig
import com.example.entregaoracullos10.SessionStore
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Sync with the backend: its trips and their deliveries replace the local ones; legacy rows stay. */
class DataManager(private val context: Context) {

    fun sync() {
        val connection = URL(ApiConfig.baseUrl + "/v1/mobile/trips").openConnection() as HttpURLConnection
        connection.setRequestProperty("Cookie", "connect.sid=${SessionStore.read(context)}")
        if (connection.responseCode != 200) throw IOException("GET trips: HTTP ${connection.responseCode}")
        val trips = JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).getJSONArray("trips")

        val db = DatabaseHelper(context).writableDatabase
        db.beginTransaction()
        try {
            // Only trip deliveries are removed, but every trip row is. Both deletes are undone if
            // a later getString or getJSONArray throws, for example on a delivery without
            // stop_key.
            db.delete("deliveries", "trip_id IS NOT NULL", null)
            db.delete("trips", null, null)
            for (i in 0 until trips.length()) {
                val trip = trips.getJSONObject(i)
                val tripId = trip.getString("id")
                db.insert("trips", null, ContentValues().apply {
                    put("id", tripId)
                    put("state", trip.optString("state"))
                    // A missing "selected" stores false. This column decides which trip the stop
                    // queries and TripStore use.
                    put("selected", trip.optBoolean("selected"))
                })
                val deliveries = trip.getJSONArray("deliveries")
                for (j in 0 until deliveries.length()) {
                    val delivery = deliveries.getJSONObject(j)
                    db.insert("deliveries", null, ContentValues().apply {
                        put("trip_id", tripId)
                        put("stop_key", delivery.getString("stop_key"))
                        put("NUMBER", delivery.optInt("number"))
                        put("destination_name", delivery.optString("destination_name"))
                        put("stop_state", delivery.optString("stop_state"))
                        // The recipient is stored as JSON text. A missing or non-object value
                        // becomes "{}", so readers can always parse it.
                        put("recipient", delivery.optJSONObject("recipient")?.toString() ?: "{}")
                    })
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
