/*
 * Holds the views of fragment_route_manager, looked up once from the inflated root. The
 * constructor is private, so inflate is the only way to build a binding.
 */
package com.example.entregaoracullos10.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.example.entregaoracullos10.R

/** Written by hand as view binding would generate it for fragment_route_manager.xml. */
class FragmentRouteManagerBinding private constructor(val root: View) {
    /**
     * Each lookup runs while the binding is constructed. A missing id gives null for a non-null
     * property, so the failure shows when the binding is built, not on first use.
     */
    val saveButton: Button = root.findViewById(R.id.saveButton)
    val stopCountTextView: TextView = root.findViewById(R.id.stopCountTextView)
    val distanceAtualTextView: TextView = root.findViewById(R.id.distanceAtualTextView)
    val durationTotalTextView: TextView = root.findViewById(R.id.durationTotalTextView)
    val routeNoticeTextView: TextView = root.findViewById(R.id.routeNoticeTextView)
    val routeEmptyTextView: TextView = root.findViewById(R.id.routeEmptyTextView)
    val routeScroll: ScrollView = root.findViewById(R.id.routeScroll)
    val cardsContainer: LinearLayout = root.findViewById(R.id.cardsContainer)

    companion object {
        // parent only supplies layout params unless attachToParent is true, in which case the
        // inflated layout is added to it at once.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentRouteManagerBinding(inflater.inflate(R.layout.fragment_route_manager, parent, attachToParent))
    }
}
