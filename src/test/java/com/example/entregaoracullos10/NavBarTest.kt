/*
 * Robolectric tests of NavBar as a user sees it: the drawer header, which menu items show, which
 * screen an item opens and what it reports. Each test first prepares prefs, database rows, the
 * network transport or a GPS fix, then starts the activity. It acts through
 * performIdentifierAction on the drawer menu, as a tap would. Results that can arrive later are
 * awaited with waitUntil, and toasts are read back with latestToast.
 */
package com.example.entregaoracullos10

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.NetworkCapabilities
import android.os.Looper
import android.util.Base64
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import com.example.entregaoracullos10.ui.home.HomeFragment
import com.google.android.material.navigation.NavigationView
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NavBarTest {

    /**
     * Extensions on NavBar, so tests reach the drawer menu and the current navigation destination
     * without repeating view ids.
     */
    private fun NavBar.menu() = findViewById<NavigationView>(R.id.navView).menu
    private fun NavBar.destination() = findNavController(R.id.nav_host_fragment_content_home_page).currentDestination?.id

    @Test
    fun headerShowsStoredNameVersionAndImage() {
        // A 3x2 PNG is stored Base64-encoded under responseImage. A bitmap width of 3 in the
        // header proves the image was decoded from that value.
        val image = ByteArrayOutputStream().also {
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        context.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE).edit()
            .putString("responseName", "Ana")
            .putString("responseImage", Base64.encodeToString(image.toByteArray(), Base64.DEFAULT))
            .commit()

        val header = startNavBar().findViewById<NavigationView>(R.id.navView).getHeaderView(0)

        assertEquals("Ana", header.findViewById<TextView>(R.id.navHeaderTitleTextView).text)
        assertEquals("Bem vindo, Ana", header.findViewById<TextView>(R.id.navHeaderSubtitleTextView).text)
        assertEquals("Versão 1.6.8", header.findViewById<TextView>(R.id.navHeaderVersionTextView).text)
        val bitmap = (header.findViewById<ImageView>(R.id.navHeaderImageView).drawable as BitmapDrawable).bitmap
        assertEquals(3, bitmap.width)
    }

    @Test
    fun legacyProofsItemShowsOnlyWithLegacyDeliveriesAndListsThemOnHome() {
        insertTrip("T1", "planned", listOf("s1", 1, "Loja", "pending", "{}"))
        // With only trip deliveries in the database, the legacy item stays hidden.
        assertFalse(startNavBar().menu().findItem(R.id.nav_legacy_proofs).isVisible)

        insertTrip(null, "", listOf("old", 1, "Padaria Velha", "done", "{}"))
        // After a trip-less row is added, the check runs again on a fresh activity.
        val activity = startNavBar()
        assertTrue(activity.menu().findItem(R.id.nav_legacy_proofs).isVisible)

        activity.menu().performIdentifierAction(R.id.nav_legacy_proofs, 0)
        // HomeFragment lives in the child fragment manager of the nav host, which is the primary
        // navigation fragment.
        val home = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments
            .filterIsInstance<HomeFragment>().single()
        waitUntil { (home.view as ListView).adapter?.count == 1 }
        assertEquals("Padaria Velha · done", (home.view as ListView).adapter.getItem(0))
    }

    @Test
    fun routeScreenOpensOnlyOnWifiOrCellular() {
        val activity = startNavBar()
        // Ethernet does not count as connected here. The alert must show, and the destination must
        // stay on nav_home.
        setTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        activity.menu().performIdentifierAction(R.id.nav_gallery, 0)
        waitUntil { latestToast() != null }
        assertEquals("Alerta: Conecte-se a internet primeiro", latestToast())
        assertEquals(R.id.nav_home, activity.destination())

        setTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        activity.menu().performIdentifierAction(R.id.nav_gallery, 0)
        waitUntil { activity.destination() == R.id.nav_gallery }
    }

    @Test
    fun openInMapsSendsRouteFromGpsFixThroughResolvedStops() {
        // s2 has neither coordinates nor an address, so it is left out of the route. s1 and s3 use
        // their own coordinates.
        insertTrip(
            "T1", "planned",
            listOf("s1", 1, "A", "pending", """{"latitude":-23.5,"longitude":-46.6}"""),
            listOf("s2", 2, "B", "pending", "{}"),
            listOf("s3", 3, "C", "pending", """{"latitude":-23.7,"longitude":-46.8}""")
        )
        setGpsFix(-23.1, -46.2)
        val activity = startNavBar()

        activity.menu().performIdentifierAction(R.id.btnOpenGoogleMaps, 0)

        lateinit var intent: Intent
        waitUntil { shadowOf(activity).nextStartedActivity?.also { intent = it } != null }
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("com.google.android.apps.maps", intent.`package`)
        // The GPS fix comes first, then each resolved stop in NUMBER order, each as lat,lng
        // followed by a slash.
        assertEquals("https://www.google.com/maps/dir/-23.1,-46.2/-23.5,-46.6/-23.7,-46.8/", intent.dataString)
        waitUntil { activity.supportFragmentManager.findFragmentByTag("LoadingDialog") == null }
    }

    @Test
    fun openInMapsTellsWhatIsMissing() {
        val activity = startNavBar()
        fun openAndReadToast(): String? {
            // Resetting first makes latestToast return this attempt's toast, not the previous one.
            ShadowToast.reset()
            activity.menu().performIdentifierAction(R.id.btnOpenGoogleMaps, 0)
            waitUntil { latestToast() != null }
            return latestToast()
        }

        // The messages follow the order of the checks: no GPS fix, then no stops, then stops with
        // nothing to locate.
        assertEquals("Localização atual indisponível. Ligue o GPS e tente novamente.", openAndReadToast())
        setGpsFix(-23.1, -46.2)
        assertEquals("Nenhuma parada disponível para a rota.", openAndReadToast())
        insertTrip("T1", "planned", listOf("s1", 1, "A", "pending", "{}"))
        assertEquals("Nenhum endereço válido para a rota.", openAndReadToast())
    }

    @Test
    fun backSendsTaskToBackgroundAndUpOpensDrawer() {
        val activity = startNavBar()
        // Back must move the task to the background without finishing NavBar.
        activity.onBackPressed()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.isFinishing)

        // Up on the start screen must report it was handled and open the drawer.
        assertTrue(activity.onSupportNavigateUp())
        // Robolectric draws no frames, so the test drives the drawer's slide animation to its end.
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawerLayout)
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            drawer.computeScroll()
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
    }
}
