/*
 * Robolectric tests that open RouteManagerFragment through NavBar's drawer and check it against
 * rows seeded with insertTrip. Each test seeds trips, deliveries and a GPS fix, then opens the
 * screen online over Wi-Fi and waits for it to settle before reading card text, view visibility,
 * the started Maps intent, toasts or the NUMBER values stored in deliveries. One test holds
 * AsyncTask work in a paused executor, so the stops load finishes only after the screen has been
 * left.
 */
package com.example.entregaoracullos10.ui.route_manager

import android.content.Intent
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.example.entregaoracullos10.NavBar
import com.example.entregaoracullos10.R
import com.example.entregaoracullos10.context
import com.example.entregaoracullos10.insertTrip
import com.example.entregaoracullos10.latestToast
import com.example.entregaoracullos10.setGpsFix
import com.example.entregaoracullos10.setTransport
import com.example.entregaoracullos10.startNavBar
import com.example.entregaoracullos10.waitUntil
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.android.util.concurrent.PausedExecutorService
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import unnamed.DatabaseHelper

@RunWith(RobolectricTestRunner::class)
class RouteManagerFragmentTest {

    /**
     * Set by openRouteScreen or directly in a test; the Maps test reads the next started activity
     * from it.
     */
    private lateinit var activity: NavBar

    /** Opens the route screen from the drawer, as a driver online does, and waits for its cards. */
    private fun openRouteScreen(): RouteManagerFragment {
        setTransport(NetworkCapabilities.TRANSPORT_WIFI)
        activity = startNavBar()
        activity.findViewById<NavigationView>(R.id.navView).menu.performIdentifierAction(R.id.nav_gallery, 0)
        lateinit var fragment: RouteManagerFragment
        waitUntil {
            val shown = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments
                .filterIsInstance<RouteManagerFragment>().firstOrNull()
            // The screen counts as loaded once a RouteManagerFragment is found and no dialog
            // tagged LoadingDialog is attached to it; when none is found the first check is true
            // but the second is false, and also assigns fragment only when one exists.
            shown?.childFragmentManager?.findFragmentByTag("LoadingDialog") == null && shown?.also { fragment = it } != null
        }
        return fragment
    }

    private fun RouteManagerFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    /**
     * Cards are counted from zero in display order inside cardsContainer.
     */
    private fun RouteManagerFragment.card(index: Int, id: Int) =
        requireView().findViewById<android.view.ViewGroup>(R.id.cardsContainer).getChildAt(index).findViewById<TextView>(id).text.toString()

    /**
     * Returns "stop_key=NUMBER" strings ordered by stop_key, such as "a=5"; the sequence ends when
     * the cursor has no next row, and use closes the cursor.
     */
    private fun storedNumbers() = DatabaseHelper(context).readableDatabase
        .rawQuery("SELECT stop_key, NUMBER FROM deliveries ORDER BY stop_key", null)
        .use { generateSequence { if (it.moveToNext()) "${it.getString(0)}=${it.getInt(1)}" else null }.toList() }

    @Test
    fun showsOneCardPerStopInStoredOrderAndOpensItInMaps() {
        // Stop "b" is inserted first with NUMBER 2 and a blank name, and "a" twice with NUMBER 1,
        // so the expected two cards put "a" first and show "b" as "Destino sem nome".
        insertTrip(
            "T1", "planned",
            listOf("b", 2, "", "done", """{"address":"Rua B, 2","latitude":-23.6,"longitude":-46.7}"""),
            listOf("a", 1, "Loja A", "current", """{"address":"Rua A, 1","latitude":-23.5,"longitude":-46.6}"""),
            listOf("a", 1, "Loja A", "current", """{"address":"Rua A, 1","latitude":-23.5,"longitude":-46.6}""")
        )
        setGpsFix(-23.1, -46.2)
        val fragment = openRouteScreen()

        assertEquals(listOf("1", "Loja A", "Rua A, 1", "Em andamento"),
            listOf(R.id.stopNumberTextView, R.id.destinationNameTextView, R.id.destinationAddress, R.id.routeEstimateTextView).map { fragment.card(0, it) })
        assertEquals(listOf("2", "Destino sem nome", "Rua B, 2", "Concluído"),
            listOf(R.id.stopNumberTextView, R.id.destinationNameTextView, R.id.destinationAddress, R.id.routeEstimateTextView).map { fragment.card(1, it) })
        assertEquals("2", fragment.text(R.id.stopCountTextView))
        assertEquals("—", fragment.text(R.id.distanceAtualTextView))
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.routeNoticeTextView).visibility)
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.routeEmptyTextView).visibility)

        assertEquals("Abrir rota no Maps", fragment.text(R.id.saveButton))
        fragment.requireView().findViewById<View>(R.id.saveButton).performClick()
        lateinit var intent: Intent
        waitUntil { shadowOf(activity).nextStartedActivity?.also { intent = it } != null }
        // The expected route starts at the GPS fix and then lists each stop's coordinates in card
        // order: -23.1,-46.2, then a at -23.5,-46.6, then b at -23.6,-46.7.
        assertEquals("https://www.google.com/maps/dir/-23.1,-46.2/-23.5,-46.6/-23.6,-46.7/", intent.dataString)
    }

    @Test
    fun showsEmptyStateWithoutStops() {
        val fragment = openRouteScreen()
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.routeEmptyTextView).visibility)
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.routeScroll).visibility)
        assertEquals("0", fragment.text(R.id.stopCountTextView))
    }

    @Test
    fun compareRoutesSavesTheOrderUnlessTheErpSetsIt() {
        insertTrip("T1", "in_progress", listOf("a", 5, "A", "pending", "{}"), listOf("b", 9, "B", "pending", "{}"))
        val fragment = openRouteScreen()

        // With the trip in_progress the expected result is a toast and unchanged numbers 5 and 9;
        // after the trip is set to planned, the same call renumbers the stops to 1 and 2.
        fragment.compareRoutes("-23.1,-46.2")
        waitUntil { latestToast() != null }
        assertEquals("A ordem desta viagem é definida pelo ERP.", latestToast())
        assertEquals(listOf("a=5", "b=9"), storedNumbers())

        DatabaseHelper(context).writableDatabase.execSQL("UPDATE trips SET state = 'planned'")
        fragment.compareRoutes("-23.1,-46.2")
        // The test waits until the second card shows 2 before reading the table, so the
        // renumbering is in place first.
        waitUntil { fragment.card(1, R.id.stopNumberTextView) == "2" }
        assertEquals(listOf("a=1", "b=2"), storedNumbers())
    }

    @Test
    fun leavingBeforeTheStopsLoadDoesNotCrash() {
        // Holds AsyncTask work queued by the screen until runAll, so the move to the home screen
        // happens before the stops load runs.
        val loads = PausedExecutorService()
        ShadowPausedAsyncTask.overrideExecutor(loads)
        insertTrip("T1", "planned", listOf("a", 1, "A", "pending", "{}"))
        setTransport(NetworkCapabilities.TRANSPORT_WIFI)
        activity = startNavBar()
        val menu = activity.findViewById<NavigationView>(R.id.navView).menu
        menu.performIdentifierAction(R.id.nav_gallery, 0)
        shadowOf(Looper.getMainLooper()).idle()
        menu.performIdentifierAction(R.id.nav_home, 0)
        shadowOf(Looper.getMainLooper()).idle()

        // The load runs and reports only after the route screen has been left.
        assertEquals(1, loads.runAll())
        // Delivers any result the load posted to the main thread; the test passes if this throws
        // nothing.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
