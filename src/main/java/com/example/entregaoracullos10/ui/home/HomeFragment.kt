/*
 * Shows a bare ListView that stays empty until showLegacyProofs fills it with the deliveries that
 * belong to no trip.
 */
package com.example.entregaoracullos10.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import unnamed.DatabaseHelper

/** The start screen; it lists the legacy deliveries (those with no trip) when asked to. */
class HomeFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ListView(inflater.context)

    /**
     * Call it only after onCreateView, because it casts view to ListView. Each row reads
     * "destination_name · stop_state" in NUMBER order, e.g. "Padaria Velha · done".
     */
    fun showLegacyProofs() {
        val rows = DatabaseHelper(requireContext()).readableDatabase.rawQuery(
            "SELECT destination_name, stop_state FROM deliveries WHERE trip_id IS NULL ORDER BY NUMBER", null
        ).use { cursor ->
            generateSequence { if (cursor.moveToNext()) "${cursor.getString(0)} · ${cursor.getString(1)}" else null }.toList()
        }
        (view as ListView).adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, rows)
    }
}
