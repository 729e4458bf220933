/*
 * Creates the trips and deliveries tables and answers queries about the selected trip. Both the
 * stop query and the reorder reach their rows through SELECTED_TRIP, the first trip with selected
 * = 1. With no selected trip they therefore read or change nothing. Duplicate stop_key rows are
 * merged into one stop when read, and every row of a key gets the same number when reordered.
 */
package unnamed

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

/** The local copy of the trips and their deliveries; deliveries.trip_id is NULL for legacy rows. */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, "entregas.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE trips (id TEXT PRIMARY KEY, state TEXT, selected INTEGER NOT NULL DEFAULT 0)")
        db.execSQL(
            "CREATE TABLE deliveries (id INTEGER PRIMARY KEY AUTOINCREMENT, trip_id TEXT, stop_key TEXT, " +
                "NUMBER INTEGER, destination_name TEXT, stop_state TEXT, recipient TEXT)"
        )
    }

    /**
     * The version is 1 and this does nothing, so raising the version alone would leave the
     * existing tables as they are.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /** One object per stop of the selected trip, in stored order (NUMBER). */
    fun getUniqueRecipientData(): List<JSONObject> =
        readableDatabase.rawQuery(
            "SELECT stop_key, MIN(NUMBER), destination_name, stop_state, recipient FROM deliveries " +
                "WHERE trip_id = $SELECTED_TRIP GROUP BY stop_key ORDER BY MIN(NUMBER)",
            null
        ).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }.map {
                // With MIN in a GROUP BY, SQLite takes the other columns from the row holding the
                // minimum. Example: stop "a" at 3 and 4 yields NUMBER 3 with that row's data. A
                // NULL recipient parses as {}.
                JSONObject()
                    .put("stop_key", it.getString(0))
                    .put("NUMBER", it.getInt(1))
                    .put("destination_name", it.getString(2))
                    .put("stop_state", it.getString(3))
                    .put("recipient", JSONObject(it.getString(4) ?: "{}"))
            }.toList()
        }

    /** Stores the given order of the selected trip's stops: NUMBER = position + 1. */
    fun sortDatabaseByDestinations(stopKeys: List<String>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // All rows of a key get position + 1, so ["b","a"] sets b to 1 and a to 2. Keys
            // missing from the list keep their old NUMBER.
            stopKeys.forEachIndexed { index, stopKey ->
                db.execSQL(
                    "UPDATE deliveries SET NUMBER = ? WHERE stop_key = ? AND trip_id = $SELECTED_TRIP",
                    arrayOf(index + 1, stopKey)
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private companion object {
        const val SELECTED_TRIP = "(SELECT id FROM trips WHERE selected = 1 LIMIT 1)"
    }
}
