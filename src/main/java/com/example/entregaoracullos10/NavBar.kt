/*
 * Hosts the app's drawer navigation: it binds the layout, connects a NavController to the toolbar
 * and drawer, fills the drawer header from values in the "MyAppPrefs" preferences, and sends
 * drawer taps either to Navigation destinations or to custom actions. Three items do more than
 * plain navigation: gallery is refused while offline, legacy proofs goes home and then calls
 * showLegacyProofs on the attached HomeFragment, and the maps item builds a multi-stop Google Maps
 * route from local deliveries. Logout and route building each launch a coroutine on Dispatchers.IO
 * and use runOnUiThread for toasts and dialog dismissal. The session token from SessionStore is
 * sent as a cookie on logout, and it is cleared when the server answers 200, 204 or 401.
 */
package com.example.entregaoracullos10

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.onNavDestinationSelected
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.example.entregaoracullos10.databinding.ActivityHomePageBinding
import com.example.entregaoracullos10.ui.LoadingDialogFragment
import com.example.entregaoracullos10.ui.home.HomeFragment
import com.google.android.material.navigation.NavigationView
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.DataManager
import unnamed.DatabaseHelper
import www.sanju.motiontoast.MotionToast
import www.sanju.motiontoast.MotionToastStyle

class NavBar : AppCompatActivity() {

    /**
     * Built in onCreate and reused by onSupportNavigateUp, so nav_home and nav_gallery count as
     * top-level destinations that show the drawer icon instead of an up arrow.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * Nullable backing field for the view binding; the getter below throws if it is read before
     * onCreate assigns it.
     */
    private var _binding: ActivityHomePageBinding? = null
    private val binding get() = _binding!!

    /**
     * Assigned in onCreate, before the drawer listener exists, so the IO coroutine in
     * openGoogleMapsWithRoute can always read recipient data through it.
     */
    lateinit var dbHelper: DatabaseHelper
    private lateinit var dataManager: DataManager


    /**
     * Activity de navegação autenticada. Configura header da nav drawer com dados do user,
     * agenda o [SyncWorker] e monta o NavController.
     *
     * O item de provas legadas só fica visível quando existem entregas sem trip_id no
     * banco local.
     *
     * [Intent.FLAG_ACTIVITY_CLEAR_TASK] no logout apaga toda a back stack.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The binding is inflated before setContentView because binding.root is the view being set
        // as content.
        _binding = ActivityHomePageBinding.inflate(layoutInflater)
        dbHelper = DatabaseHelper(this)
        setContentView(binding.root)
        setSupportActionBar(binding.appBarHomePage.toolbar)

        val drawerLayout: DrawerLayout = binding.drawerLayout
        val navView: NavigationView = binding.navView

        // Looking up the controller by the host fragment id needs the content view already in
        // place, so this must come after setContentView.
        val navController = findNavController(R.id.nav_host_fragment_content_home_page)
        appBarConfiguration = AppBarConfiguration(
            setOf(
                R.id.nav_home, R.id.nav_gallery
            ), drawerLayout
        )
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)

        // SELECT 1 with LIMIT 1 only tests existence: moveToFirst returns true when at least one
        // delivery has a null trip_id, and use closes the cursor either way.
        val hasLegacyDeliveries = dbHelper.readableDatabase.rawQuery(
            "SELECT 1 FROM deliveries WHERE trip_id IS NULL LIMIT 1",
            null
        ).use { it.moveToFirst() }
        navView.menu.findItem(R.id.nav_legacy_proofs).isVisible = hasLegacyDeliveries


        // Header views are indexed from 0, so this takes the first header of the NavigationView.
        val headerView: View = navView.getHeaderView(0)
        val navHeaderImageView: ImageView = headerView.findViewById(R.id.navHeaderImageView)
        val navHeaderTitleTextView: TextView = headerView.findViewById(R.id.navHeaderTitleTextView)
        val navHeaderSubtitleTextView: TextView = headerView.findViewById(R.id.navHeaderSubtitleTextView)
        val navHeaderVersionTextView: TextView = headerView.findViewById(R.id.navHeaderVersionTextView)

        val sharedPreferences = getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)
        // Missing keys fall back to "Default Name" and an empty image string; the empty string
        // skips decoding below, so the header keeps whatever image its layout defines.
        val responseName = sharedPreferences.getString("responseName", "Default Name")
        val responseImage = sharedPreferences.getString("responseImage", "")

        navHeaderTitleTextView.text = responseName
        navHeaderSubtitleTextView.text = "Bem vindo, ${responseName}"
        navHeaderVersionTextView.text = getString(R.string.app_version_label, "1.6.8")

        if (!responseImage.isNullOrEmpty()) {
            val decodedBitmap = decodeBase64ToBitmap(responseImage)
            navHeaderImageView.setImageBitmap(decodedBitmap)
        }

        dataManager = DataManager(this)
        // Called on every onCreate, including recreation after a configuration change.
        SyncWorker.schedule(this)

        // Returning false leaves the tapped item unselected and the drawer open, while returning
        // true marks it selected. Items not matched in the when, including nav_gallery when
        // online, fall through to onNavDestinationSelected below.
        navView.setNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.nav_gallery -> {
                    // When offline, a warning toast is shown and false is returned, so no
                    // navigation happens and the drawer stays open.
                    if (!isNetworkConnected()) {
                        MotionToast.createColorToast(
                            this@NavBar,
                            "Alerta",
                            "Conecte-se a internet primeiro",
                            MotionToastStyle.WARNING,
                            MotionToast.GRAVITY_BOTTOM,
                            MotionToast.LONG_DURATION,
                            ResourcesCompat.getFont(this@NavBar, www.sanju.motiontoast.R.font.helvetica_regular)
                        )
                        return@setNavigationItemSelectedListener false
                    }
                }
                R.id.nav_logout -> {
                    performLogout()
                    return@setNavigationItemSelectedListener true
                }
                R.id.nav_legacy_proofs -> {
                    // Navigating only when the current destination is not already nav_home avoids
                    // a second navigate call to the same screen.
                    if (navController.currentDestination?.id != R.id.nav_home) {
                        navController.navigate(R.id.nav_home)
                    }
                    drawerLayout.closeDrawers()
                    // Adia para depois da navegação, quando o HomeFragment já está anexado
                    binding.root.post {
                        // The lookup goes from the primary navigation fragment to its child
                        // fragments. If no HomeFragment is attached yet, the safe-call chain
                        // yields null and showLegacyProofs is not called.
                        supportFragmentManager
                            .primaryNavigationFragment
                            ?.childFragmentManager
                            ?.fragments
                            ?.filterIsInstance<HomeFragment>()
                            ?.firstOrNull()
                            ?.showLegacyProofs()
                    }
                    return@setNavigationItemSelectedListener true
                }
                R.id.btnOpenGoogleMaps -> {
                    openGoogleMapsWithRoute()
                    // Returns false, so the maps item is never shown as selected, and the drawer
                    // is not closed here.
                    return@setNavigationItemSelectedListener false
                }
            }

            // Navigates to the destination whose id matches the menu item id, then the drawer
            // closes and the item is marked selected.
            menuItem.onNavDestinationSelected(navController)
            drawerLayout.closeDrawers()
            return@setNavigationItemSelectedListener true
        }


    }


    /**
     * Abre o Google Maps com a rota da localização atual até os destinos das entregas locais.
     *
     * Roda numa coroutine IO, mostra um [LoadingDialogFragment] durante o processo e usa a
     * última localização conhecida do GPS como ponto de partida (origem).
     */
    fun openGoogleMapsWithRoute() {

        // Only the GPS provider's cached fix is used; getLastKnownLocation returns null when no
        // fix is cached, which leads to the "Localização atual indisponível" toast.
        val locationManager =
            getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val lastKnownLocation: android.location.Location? =
            locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)

        val loadingDialog = LoadingDialogFragment()
        // The dialog is shown before the coroutine starts, so it stays visible during the database
        // read, and it is dismissed by the same tag at the end of every branch.
        loadingDialog.show(supportFragmentManager, "LoadingDialog")

        CoroutineScope(Dispatchers.IO).launch {

            if (lastKnownLocation != null) {
                val latitude = lastKnownLocation.latitude
                val longitude = lastKnownLocation.longitude
                // For example, latitude -23.5 and longitude -46.6 give "-23.5,-46.6", which
                // becomes the first point of the route.
                val userLocation = "$latitude,$longitude"


                val recipientAddresses = dbHelper.getUniqueRecipientData()
                if (recipientAddresses.isNotEmpty()) {
                    val destinations = mutableListOf<String>()
                    destinations.add(userLocation)

                    // Each recipient object is resolved to coordinates; a null result or an empty
                    // navigation string skips that stop instead of adding a blank segment.
                    recipientAddresses.forEach { addressData ->
                        val coordinates = DestinationCoordinates.resolve(
                            this@NavBar, addressData.getJSONObject("recipient")
                        )
                        val addressString = coordinates?.navigation.orEmpty()
                        if (addressString.isNotEmpty()) {
                            try {
                                destinations.add(addressString)
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }
                    }

                    if (destinations.size > 1) {
                        val destinationString = destinations.joinToString("/")
                        val url = "https://www.google.com/maps/dir/$destinationString/"
                        val mapIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        // setPackage limits the intent to the Google Maps app instead of letting
                        // the system pick any handler for the link.
                        mapIntent.setPackage("com.google.android.apps.maps")
                        startActivity(mapIntent)
                    } else {
                        runOnUiThread {
                            Toast.makeText(
                                this@NavBar, "Nenhum endereço válido para a rota.", Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(
                            this@NavBar,
                            "Nenhuma parada disponível para a rota.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } else {
                runOnUiThread {
                    Toast.makeText(
                        this@NavBar,
                        "Localização atual indisponível. Ligue o GPS e tente novamente.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            // Runs after whichever branch ran above, so the loading dialog is closed whether a
            // route was opened or a toast was shown.
            runOnUiThread {
                val dialogFragment =
                    supportFragmentManager.findFragmentByTag("LoadingDialog") as? DialogFragment
                dialogFragment?.dismiss()
            }
        }


    }


    // Faz logout do app: chama o backend, limpa a sessão e relança o MainActivity
// com FLAG_ACTIVITY_CLEAR_TASK (apaga toda a back stack, impede voltar autenticado).
    private fun performLogout() {
        // The network call runs on Dispatchers.IO. Only UI work (toasts) goes through
        // runOnUiThread, while the activity launch happens directly from the coroutine.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val sessionToken = getSessionToken()
                val urlString = ApiConfig.baseUrl + "/v1/mobile/auth/logout"

                val url = URL(urlString)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                // The stored token is sent as the connect.sid cookie value. It identifies the
                // session the server should end.
                connection.setRequestProperty("Cookie", "connect.sid=$sessionToken")
                connection.setRequestProperty("Content-Type", "application/json")

                // body vazio
                val outputStream = connection.outputStream
                // Writing zero bytes and closing the stream sends the POST with an empty body
                // before responseCode is read.
                outputStream.write(ByteArray(0))
                outputStream.close()

                // Reading responseCode performs the request and waits for the status line. An HTTP
                // error status returns a code here rather than throwing.
                when (connection.responseCode) {
                    200, 204 -> {

                        // Limpa a sessão salva
                        // The session is cleared before MainActivity is started, so the new task
                        // starts without a stored session.
                        SessionStore.clear(this@NavBar)

                        runOnUiThread {
                            MotionToast.createColorToast(
                                this@NavBar,
                                "Sucesso",
                                "Deslogado com sucesso",
                                MotionToastStyle.SUCCESS,
                                MotionToast.GRAVITY_BOTTOM,
                                MotionToast.LONG_DURATION,
                                ResourcesCompat.getFont(this@NavBar, www.sanju.motiontoast.R.font.helvetica_regular)
                            )
                        }

                        // Redireciona para MainActivity
                        val intent = Intent(this@NavBar, MainActivity::class.java)
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)  // Clear back stack
                        startActivity(intent)
                    }

                    // A 401 is handled like success: the same success toast, the local session is
                    // cleared and MainActivity is relaunched with a cleared back stack.
                    401 -> {

                        runOnUiThread {
                            MotionToast.createColorToast(
                                this@NavBar,
                                "Sucesso",
                                "Deslogado com sucesso",
                                MotionToastStyle.SUCCESS,
                                MotionToast.GRAVITY_BOTTOM,
                                MotionToast.LONG_DURATION,
                                ResourcesCompat.getFont(this@NavBar, www.sanju.motiontoast.R.font.helvetica_regular)
                            )
                        }

                        // Limpa a sessão salva
                        SessionStore.clear(this@NavBar)

                        // Redireciona para MainActivity
                        val intent = Intent(this@NavBar, MainActivity::class.java)
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)  // Clear back stack
                        startActivity(intent)
                    }

                    else -> {

                        runOnUiThread {
                            MotionToast.createColorToast(
                                this@NavBar,
                                "Erro",
                                "Falha ao deslogar",
                                MotionToastStyle.ERROR,
                                MotionToast.GRAVITY_BOTTOM,
                                MotionToast.LONG_DURATION,
                                ResourcesCompat.getFont(this@NavBar, www.sanju.motiontoast.R.font.helvetica_regular)
                            )
                        }
                    }
                }
                // Reached only when no exception was thrown; the catch path below does not
                // disconnect.
                connection.disconnect()

            } catch (e: Exception) {
                // Any exception, such as a network failure or a malformed URL, ends here. The
                // session stays stored and only an error toast is shown.
                e.printStackTrace()

                runOnUiThread {
                    MotionToast.createColorToast(
                        this@NavBar,
                        "Erro",
                        "Falha ao deslogar",
                        MotionToastStyle.ERROR,
                        MotionToast.GRAVITY_BOTTOM,
                        MotionToast.LONG_DURATION,
                        ResourcesCompat.getFont(this@NavBar, www.sanju.motiontoast.R.font.helvetica_regular)
                    )
                }
            }
        }
    }

    /**
     * Verifica conectividade ativa (Wi-Fi ou rede móvel). Usado para bloquear a abertura
     * da galeria quando offline.
     */
    private fun isNetworkConnected(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetwork is null with no default network. getNetworkCapabilities then gives null,
        // and the method returns false.
        val network = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        // Only Wi-Fi and cellular count as connected. A network with only another transport, such
        // as Ethernet, returns false.
        return capabilities != null &&
                (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
    }

    // Recupera o token de sessão salvo
    private fun getSessionToken(): String? {
        // Returns whatever SessionStore holds; performLogout puts this value into the cookie
        // unchanged.
        return SessionStore.read(this)
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment_content_home_page)
        // At a top-level destination, navigateUp with the configuration opens the drawer.
        // Otherwise it pops one destination, and if neither applies the activity's default up
        // handling runs.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    private fun decodeBase64ToBitmap(base64Str: String): Bitmap {
        // Base64.DEFAULT decoding tolerates line breaks in the stored string. All decoded bytes
        // are passed to BitmapFactory in one call.
        val decodedBytes = Base64.decode(base64Str, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
    }

    override fun onBackPressed() {
        // Back sends the whole task to the background instead of finishing this activity, so
        // pressing back never closes this screen or returns to an earlier one.
        moveTaskToBack(true);
    }


}
