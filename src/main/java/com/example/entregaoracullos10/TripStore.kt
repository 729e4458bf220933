package com.example.entregaoracullos10

import org.json.JSONObject
import unnamed.DatabaseHelper

class TripStore(private val dbHelper: DatabaseHelper) {

    /** The selected trip as {"id", "state"}, or null when no trip is selected. */
    fun selected(): JSONObject? =
        dbHelper.readableDatabase.rawQuery("SELECT id, state FROM trips WHERE selected = 1 LIMIT 1", null)
            .use { if (it.moveToFirst()) JSONObject().put("id", it.getString(0)).put("state", it.getString(1)) else null }
}
