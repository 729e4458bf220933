/*
 * Shows the stops of the selected delivery trip as cards and can reorder them by driving distance.
 * LoadDataTask reads recipients from the local database in the background, asks OpenRouteService
 * for each leg (current location to the first stop, then stop to stop), and draws one card per
 * stop plus a totals banner. The button either hands off to the host's Maps route when no API key
 * is set, or finds a starting point, builds a greedy nearest-next order and stores it through the
 * database helper before reloading. Background results come back to the main thread and check
 * isAdded or _binding before touching views. Both flows share one loading dialog found by the tag
 * "LoadingDialog".
 */
package com.example.entregaoracullos10.ui.route_manager

import android.location.Geocoder
import android.location.LocationManager
import android.os.AsyncTask
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import android.content.Context
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.example.entregaoracullos10.DestinationCoordinates
import com.example.entregaoracullos10.NavBar
import com.example.entregaoracullos10.R
import com.example.entregaoracullos10.TripStore
import com.example.entregaoracullos10.databinding.FragmentRouteManagerBinding
import com.example.entregaoracullos10.ui.LoadingDialogFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import unnamed.DatabaseHelper
import www.sanju.motiontoast.MotionToast
import www.sanju.motiontoast.MotionToastStyle
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class RouteManagerFragment : Fragment() {

    private var _binding: FragmentRouteManagerBinding? = null
    /**
     * Throws if read outside the window between onCreateView and onDestroyView. Code that runs
     * after background work reads _binding directly instead.
     */
    private val binding get() = _binding!!
    /**
     * Assigned in onCreateView before any background work starts. LoadDataTask and compareRoutes
     * read it from worker threads.
     */
    private lateinit var dbHelper: DatabaseHelper
    // Background work and its results use this, as they may outlive the fragment's attachment.
    private lateinit var appContext: Context
    /**
     * Cached starting point for route ordering. It holds either a "lat,lng" string from
     * getCurrentAddress or a label from reverse geocoding. It is written from IO threads in
     * handleRouteButtonClick and getAddressFromLocation.
     */
    private var address: String? = null

    /**
     * Every network path checks this with isBlank. When it is blank, route legs come back as "N/A"
     * and the button switches to opening Maps.
     */
    private val apiKey: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding must exist before the button text and click listener are set below. It is
        // released again in onDestroyView.
        _binding = FragmentRouteManagerBinding.inflate(inflater, container, false)

        // Initialize the database helper
        dbHelper = DatabaseHelper(requireContext())
        appContext = requireContext().applicationContext

        // With no key no leg can be estimated, so the button is relabelled to hand the route to
        // Maps instead of reordering.
        if (apiKey.isBlank()) {
            binding.saveButton.text = "Abrir rota no Maps"
        }

        val loadingDialog = LoadingDialogFragment()
        // Shown before the task starts. LoadDataTask.onPostExecute dismisses it by the same tag
        // when loading finishes.
        loadingDialog.show(childFragmentManager, "LoadingDialog")

        // Loads and renders the cards off the main thread. displayRouteOrder starts it again after
        // a reorder.
        LoadDataTask().execute()

        // Set up button click listener for generating routes or opening them in Google Maps
        binding.saveButton.setOnClickListener {
            if (apiKey.isBlank()) {
                (activity as? NavBar)?.openGoogleMapsWithRoute()
                return@setOnClickListener
            }
            val loadingDialog = LoadingDialogFragment()
            // Uses the same tag as the initial dialog, so handleRouteButtonClick can find it and
            // dismiss it once the starting address is known.
            loadingDialog.show(childFragmentManager, "LoadingDialog")
            handleRouteButtonClick()
        }

        return binding.root
    }

    /**
     * Resolves a starting point on an IO coroutine, then returns to the main thread to either warn
     * the user or start compareRoutes. The loading dialog is dismissed before compareRoutes runs,
     * so the reordering itself happens without it.
     */
    private fun handleRouteButtonClick() {
        CoroutineScope(Dispatchers.IO).launch {
            // Use the stored address, falling back to the current location
            var startingAddress: String? = address
            if (startingAddress.isNullOrBlank()) {
                // getCurrentAddress yields "lat,lng" text rather than a street address, and
                // getLatLngFromAddress later parses that form directly.
                startingAddress = getCurrentAddress()
                if (startingAddress != null) {
                    // Caching a found location means later clicks reuse it instead of asking for
                    // the last known location again.
                    address = startingAddress
                }
            }

            withContext(Dispatchers.Main) {
                // The fragment may have been detached while the IO work ran. Without a child
                // fragment manager or binding, the dialog and toast calls below cannot run.
                if (!isAdded || _binding == null) return@withContext
                // Dismiss the loading dialog once the address has been fetched
                val loadingDialog =
                    childFragmentManager.findFragmentByTag("LoadingDialog") as? DialogFragment
                loadingDialog?.dismiss()

                // Covers both a missing GPS fix and missing location permission, since
                // getCurrentAddress returns null in either case.
                if (startingAddress.isNullOrBlank()) {
                    MotionToast.createColorToast(
                        requireActivity(),
                        "Localização indisponível",
                        "Defina uma localização e tente novamente.",
                        MotionToastStyle.WARNING,
                        Gravity.BOTTOM,
                        MotionToast.LONG_DURATION,
                        ResourcesCompat.getFont(
                            requireActivity(),
                            www.sanju.motiontoast.R.font.helvetica_regular
                        )
                    )
                    return@withContext
                }

                // Compare routes from the starting address
                compareRoutes(startingAddress)
            }
        }
    }

    /**
     * Builds a greedy nearest-neighbour order. From the current start it estimates a leg to every
     * remaining stop, picks the shortest, then continues from that stop's address. With n stops
     * this makes n + (n-1) + … + 1 leg requests.
     */
    internal fun compareRoutes(startingAddress: String?) {
        CoroutineScope(Dispatchers.IO).launch {
            val recipientData = dbHelper.getUniqueRecipientData()
            val recipients = recipientData.map { item ->
                val json = item.getJSONObject("recipient")
                // Each stop is paired with its resolved navigation text. If resolution fails the
                // text is an empty string, so destinationAddress below is never null.
                val address = DestinationCoordinates.resolve(appContext, json)?.navigation
                    .orEmpty()
                item to address
            }

            // With no stops the coroutine ends without calling displayRouteOrder, so neither a
            // reorder nor a reload happens.
            if (recipients.isEmpty()) return@launch

            val bestRoute = mutableListOf<JSONObject>()
            val remainingRecipients = recipients.toMutableList()
            var currentStartAddress = startingAddress

            while (remainingRecipients.isNotEmpty()) {
                val distances = remainingRecipients.map { (data, destinationAddress) ->
                    val (_, routeSummary) = if (currentStartAddress != null && destinationAddress != null) {
                        // Each request blocks the IO thread, so one pass over m remaining stops
                        // costs m sequential network round-trips.
                        getRouteInfoOpenRouteService(currentStartAddress, destinationAddress)
                    } else {
                        Pair(JSONObject(), "N/A")
                    }
                    data to routeSummary
                }

                val nearest = distances.minByOrNull {
                    // Leg summaries that don't parse as a number rank as Double.MAX_VALUE, for
                    // example "N/A" or "Error". Example: A "Distance: 3,20 km…" gives 3.2, B gives
                    // 1.5, C "N/A" gives MAX_VALUE, so B wins. If every leg ties at MAX_VALUE,
                    // minByOrNull keeps the first one, which preserves the database order.
                    parseRouteInfo(it.second).first.replace(',', '.').toDoubleOrNull()
                        ?: Double.MAX_VALUE
                }

                if (nearest != null) {
                    bestRoute.add(nearest.first)
                    // Removes the chosen stop so the loop shrinks by one each pass. The loop
                    // therefore ends once every stop has been placed.
                    remainingRecipients.removeAll { it.first == nearest.first }

                    currentStartAddress =
                        recipients.first { it.first == nearest.first }.second
                } else {
                    break
                }
            }

            // The toast and the reload in displayRouteOrder belong on the main thread.
            withContext(Dispatchers.Main) { displayRouteOrder(bestRoute) }
        }
    }


    /**
     * Turns the computed order into a list of stop_key values. It persists that order only when
     * the selected trip's state allows it, then redraws the cards.
     */
    private fun displayRouteOrder(bestRoute: List<JSONObject>) {
        val updatedOrder = mutableListOf<String>()

        if (bestRoute.isNotEmpty()) {
            bestRoute.forEach { stop ->
                val stopKey = stop.optString("stop_key")
                updatedOrder.add(stopKey)
            }
        }

        val currentTripState = TripStore(dbHelper).selected()?.optString("state")
        // An order set by the ERP for a trip in "preparing" or "in_progress" is kept and the user
        // is told. A null or other state lets the new order be written.
        if (currentTripState in listOf("preparing", "in_progress")) {
            Toast.makeText(
                appContext,
                "A ordem desta viagem é definida pelo ERP.",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            // Receives stop_key values in visiting order. Stops without a stop_key contribute an
            // empty string.
            dbHelper.sortDatabaseByDestinations(updatedOrder)
        }

        // Re-reads the database so the cards show the stored order. No dialog is shown for this
        // reload, so the dismiss in onPostExecute finds nothing.
        LoadDataTask().execute()
    }

    /**
     * Extracts the numeric text from a summary built by getRouteInfoOpenRouteService. Example:
     * "Distance: 12,34 km, Duration: 25 min" gives ("12,34", "25"). Inputs without the markers
     * come back unchanged, for example "N/A" gives ("N/A", "0"), and callers treat those as
     * unparseable.
     */
    private fun parseRouteInfo(route: String): Pair<String, String> {
        val parts = route.split(", ")
        val totalDistance = if (parts.isNotEmpty()) {
            parts[0].substringAfter("Distance: ").substringBefore(" km")
        } else {
            "0"
        }
        val totalDuration = if (parts.size > 1) {
            parts[1].substringAfter("Duration: ").substringBefore(" min")
        } else {
            "0"
        }
        return Pair(totalDistance, totalDuration)
    }

    /**
     * Returns the raw directions JSON and a one-line summary. The summary is "N/A" when there is
     * no key, no coordinates or no features, and "Error" when the request or parsing throws. Both
     * fail numeric parsing downstream.
     */
    private fun getRouteInfoOpenRouteService(
        fromAddress: String,
        toAddress: String
    ): Pair<JSONObject, String> {
        if (apiKey.isBlank()) return Pair(JSONObject(), "N/A")

        val start = getLatLngFromAddress(appContext, fromAddress)
        val end = getLatLngFromAddress(appContext, toAddress)
        return if (start != null && end != null) {
            // The start and end parameters are written longitude first, so each Pair's second
            // element (longitude) goes before its first (latitude).
            val url = "https://api.openrouteservice.org/v2/directions/driving-car?api_key=$apiKey&start=${start.second},${start.first}&end=${end.second},${end.first}"
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                val jsonResponse = JSONObject(response)
                val features = jsonResponse.getJSONArray("features")
                val routeInfo = if (features.length() > 0) {
                    val properties = features.getJSONObject(0).getJSONObject("properties")
                    val summary = properties.getJSONObject("summary")
                    // The directions summary gives metres and seconds. Example: 12340 m and 1500 s
                    // become "Distance: 12.34 km, Duration: 25 min".
                    val distance = summary.getDouble("distance") / 1000  // Convert to kilometers
                    val duration = summary.getDouble("duration") / 60    // Convert to minutes
                    "Distance: %.2f km, Duration: %.0f min".format(
                        distance,
                        duration
                    )
                } else {
                    "N/A"
                }
                Pair(jsonResponse, routeInfo)
            } catch (_: Exception) {
                Pair(JSONObject(), "Error")
            }
        } else {
            Pair(JSONObject(), "N/A")
        }
    }

    /**
     * Returns "lat,lng" from the last GPS fix instead of a street address. It gives null when
     * there is no cached fix or location permission is missing.
     */
    private fun getCurrentAddress(): String? {
        val locationManager =
            appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            val location =
                locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            return location?.let {
                val latitude = it.latitude
                val longitude = it.longitude
                "$latitude,$longitude"  // Return coordinates in "latitude,longitude" format
            }
        } catch (_: SecurityException) {
            return null
        }
    }

    /**
     * Reverse-geocodes a point to the first feature's label. On success it also stores that label
     * in address, and any failure yields null.
     */
    private fun getAddressFromLocation(latitude: Double, longitude: Double): String? {
        var newAddress: String? = null
        try {
            val urlString =
                "https://api.openrouteservice.org/geocode/reverse?api_key=$apiKey&point.lon=$longitude&point.lat=$latitude"
            val url = URL(urlString)
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.requestMethod = "GET"

            val response = urlConnection.inputStream.bufferedReader().use { it.readText() }
            val jsonResponse = JSONObject(response)
            val features = jsonResponse.getJSONArray("features")
            if (features.length() > 0) {
                val firstFeature = features.getJSONObject(0)
                val properties = firstFeature.getJSONObject("properties")
                newAddress = properties.getString("label")
                address = newAddress
            }
        } catch (_: Exception) {
            // Lookup failures are ignored
        }
        return newAddress
    }

    /**
     * Accepts either "lat,lng" text or a free-form address and returns (latitude, longitude). A
     * blank address, no geocoder match or a thrown exception all give null.
     */
    private fun getLatLngFromAddress(context: Context, address: String): Pair<Double, Double>? {
        if (address.isBlank()) return null
        // If the address is already "lat,lng", parse it directly
        val parts = address.split(',').map { it.toDoubleOrNull() }
        // Example: "-23.5,-46.6" splits into two numbers and is returned without a lookup. "Rua A,
        // 10" has a non-numeric part, so it goes to the Geocoder.
        if (parts.size == 2 && parts.all { it != null }) {
            return Pair(parts[0]!!, parts[1]!!)
        }
        // Otherwise, do a forward lookup using Geocoder
        return try {
            val geocoder = Geocoder(context, Locale.getDefault())
            // Asks for at most one match and uses only the first result.
            val results = geocoder.getFromLocationName(address, 1)
            if (!results.isNullOrEmpty()) {
                val loc = results[0]
                Pair(loc.latitude, loc.longitude)
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Computes one leg per stop in stored order and then renders the cards. Leg 0 starts at the
     * current GPS position and leg i starts at stop i-1's address.
     */
    private inner class LoadDataTask : AsyncTask<Void, Void, List<Pair<JSONObject, String>>>() {
        override fun doInBackground(vararg params: Void?): List<Pair<JSONObject, String>> {
            val recipientData = dbHelper.getUniqueRecipientData()
            val recipients = recipientData.map { item ->
                val address = if (apiKey.isBlank()) {
                    ""
                } else {
                    val json = item.getJSONObject("recipient")
                    DestinationCoordinates.resolve(appContext, json)?.navigation
                        .orEmpty()
                }
                item to address
            }
            val distances = mutableListOf<Pair<JSONObject, String>>()

            for (i in recipients.indices) {
                // A missing GPS fix leaves startAddress null, so the first leg is "N/A" while
                // later legs are still estimated.
                val startAddress = if (i == 0) getCurrentAddress() else recipients[i - 1].second
                val endAddress = recipients[i].second

                val (_, routeSummary) = if (startAddress != null && endAddress != null) {
                    getRouteInfoOpenRouteService(startAddress, endAddress)
                } else {
                    Pair(JSONObject(), "N/A")
                }

                distances.add(recipients[i].first to routeSummary)
            }

            return distances
        }


        override fun onPostExecute(route: List<Pair<JSONObject, String>>) {
            super.onPostExecute(route)

            // A detached fragment has no child fragment manager, and its dialog went with it.
            if (!isAdded) return
            // Dismiss the loading dialog when data processing is complete
            val loadingDialog =
                childFragmentManager.findFragmentByTag("LoadingDialog") as? DialogFragment
            loadingDialog?.dismiss()

            // Checked after dismissing, because onDestroyView clears _binding while the fragment
            // may still be added.
            if (_binding == null || !isAdded) return

            val cardsContainer = binding.cardsContainer
            // Totals and the stop count include only legs that produced numbers. The banner
            // compares the count with route.size to decide whether to show the totals.
            var totalActualDistance = 0.0
            var totalActualDuration = 0.0
            var lastEstimatedTime = ""
            var actualStopCount = 0

            // Clear any existing views
            cardsContainer.removeAllViews()

            for ((index, leg) in route.withIndex()) {
                val stop = leg.first
                val routeSummary = leg.second

                // Inflate the layout for each card
                val cardView = layoutInflater.inflate(
                    R.layout.list_delivery_route,
                    cardsContainer,
                    false
                )

                // Populate the card with data
                val stopNumberRaw = stop.optInt("NUMBER")
                // Falls back to a placeholder label when the stop has no name or a blank one.
                val destinationNameRaw = stop.optString("destination_name").ifBlank { "Destino sem nome" }
                val recipientJson = stop.getJSONObject("recipient")
                val addressRaw = DestinationCoordinates.displayAddress(recipientJson)
                val (totalDistance, totalDuration) = parseRouteInfo(routeSummary)

                val distance = totalDistance.replace(',', '.').toDoubleOrNull()
                    .takeIf { routeSummary.startsWith("Distance") }
                // No comma handling is needed here, because the duration is formatted with zero
                // decimals.
                val duration = totalDuration.toDoubleOrNull()
                    .takeIf { routeSummary.startsWith("Distance") }

                val stopState = stop.optString("stop_state")
                // Unknown or missing stop_state values fall through to the neutral "Pendente"
                // style.
                val (indicatorColorRes, indicatorBgColorRes, statusLabel) = when (stopState) {
                    "done" -> Triple(
                        R.color.dsSuccess,
                        R.color.dsSuccessSoft,
                        "Concluído"
                    )
                    "current" -> Triple(
                        R.color.colorPrimary,
                        R.color.dsInfoPill,
                        "Em andamento"
                    )
                    "sending" -> Triple(
                        R.color.dsPending,
                        R.color.dsPendingSoft,
                        "Aguardando envio"
                    )
                    else -> Triple(
                        R.color.dsNeutral,
                        R.color.dsNeutralSoft,
                        "Pendente"
                    )
                }

                if (distance != null && duration != null) {
                    // The first estimated leg counts from now. Each later one adds its duration to
                    // the previous arrival time. Legs without estimates are skipped, so the chain
                    // continues from the last estimated stop.
                    val estimatedArrivalTime = if (lastEstimatedTime.isEmpty()) {
                        calculateEstimatedArrivalTime(duration)
                    } else {
                        calculateEstimatedArrivalTimePrevious(lastEstimatedTime, duration)
                    }
                    lastEstimatedTime = estimatedArrivalTime

                    totalActualDistance += distance
                    totalActualDuration += duration
                    actualStopCount++

                    cardView.findViewById<TextView>(R.id.stopNumberTextView).apply {
                        text = stopNumberRaw.toString()
                        val drawable = android.graphics.drawable.GradientDrawable()
                        drawable.shape = android.graphics.drawable.GradientDrawable.OVAL
                        drawable.setColor(context.getColor(indicatorColorRes))
                        background = drawable
                    }
                    cardView.findViewById<TextView>(R.id.destinationNameTextView).text =
                        destinationNameRaw
                    cardView.findViewById<TextView>(R.id.destinationAddress).text = addressRaw
                    cardView.findViewById<TextView>(R.id.routeEstimateTextView).apply {
                        text =
                            "$statusLabel · ${formatDuration(duration)} · ${String.format("%.1f km", distance)} · $estimatedArrivalTime"
                        setTextColor(context.getColor(when (stopState) {
                            "done" -> R.color.dsSuccess
                            "current" -> R.color.colorPrimaryDark
                            "sending" -> R.color.dsPending
                            else -> R.color.dsNeutralText
                        }))
                        val bg = android.graphics.drawable.GradientDrawable()
                        bg.setColor(context.getColor(indicatorBgColorRes))
                        // Sets an 8 dp corner radius, converted to pixels with the screen density.
                        bg.cornerRadius = resources.displayMetrics.density * 8
                        background = bg
                    }

                    if (stopState == "current") {
                        (cardView as? com.google.android.material.card.MaterialCardView)?.apply {
                            setCardBackgroundColor(context.getColor(R.color.dsInfoSoft))
                            strokeColor = context.getColor(R.color.dsInfoBorder)
                        }
                    }
                } else {
                    // Same styling as the estimated branch, except the estimate line shows only
                    // the status label.
                    cardView.findViewById<TextView>(R.id.stopNumberTextView).apply {
                        text = stopNumberRaw.toString()
                        val drawable = android.graphics.drawable.GradientDrawable()
                        drawable.shape = android.graphics.drawable.GradientDrawable.OVAL
                        drawable.setColor(context.getColor(indicatorColorRes))
                        background = drawable
                    }
                    cardView.findViewById<TextView>(R.id.destinationNameTextView).text =
                        destinationNameRaw
                    cardView.findViewById<TextView>(R.id.destinationAddress).text = addressRaw
                    cardView.findViewById<TextView>(R.id.routeEstimateTextView).apply {
                        text = statusLabel
                        setTextColor(context.getColor(when (stopState) {
                            "done" -> R.color.dsSuccess
                            "current" -> R.color.colorPrimaryDark
                            "sending" -> R.color.dsPending
                            else -> R.color.dsNeutralText
                        }))
                        val bg = android.graphics.drawable.GradientDrawable()
                        bg.setColor(context.getColor(indicatorBgColorRes))
                        bg.cornerRadius = resources.displayMetrics.density * 8
                        background = bg
                    }

                    if (stopState == "current") {
                        (cardView as? com.google.android.material.card.MaterialCardView)?.apply {
                            setCardBackgroundColor(context.getColor(R.color.dsInfoSoft))
                            strokeColor = context.getColor(R.color.dsInfoBorder)
                        }
                    }
                }

                cardView.tag = index // Use the index as the tag
                cardsContainer.addView(cardView)
            }

            // Total route summary banner
            val allStopsReported = route.isNotEmpty() && actualStopCount == route.size
            binding.stopCountTextView.text = route.size.toString()
            binding.distanceAtualTextView.text =
                if (allStopsReported) String.format("%.1f km", totalActualDistance) else "—"
            binding.durationTotalTextView.text =
                if (allStopsReported) formatDuration(totalActualDuration) else "—"
            binding.routeNoticeTextView.visibility =
                if (route.isNotEmpty() && !allStopsReported) View.VISIBLE else View.GONE
            binding.routeEmptyTextView.visibility =
                if (route.isEmpty()) View.VISIBLE else View.GONE
            binding.routeScroll.visibility =
                if (route.isEmpty()) View.GONE else View.VISIBLE
        }

        private fun formatDuration(durationInMinutes: Double): String {
            // Example: 135.7 minutes gives 2 h and 15 m, and 45 gives "45 m". Fractional minutes
            // are dropped.
            val hours = (durationInMinutes / 60).toInt()
            val minutes = (durationInMinutes % 60).toInt()
            return if (hours > 0) "$hours h $minutes m" else "$minutes m"
        }

        private fun calculateEstimatedArrivalTime(duration: Double): String {
            val now = Calendar.getInstance()
            // toInt truncates, so a 12.9-minute leg adds 12 minutes.
            now.add(Calendar.MINUTE, duration.toInt())
            val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
            return timeFormat.format(now.time)
        }

        /**
         * Takes a previous "HH:mm" arrival time and adds the leg's whole minutes. The result wraps
         * past midnight, for example "23:50" plus 20 gives "00:10".
         */
        private fun calculateEstimatedArrivalTimePrevious(
            lastEstimated: String,
            duration: Double
        ): String {
            val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

            // Parse the lastEstimated string into a Date object
            val lastEstimatedDate: Date? = timeFormat.parse(lastEstimated)

            // Check if the parsed date is null
            return if (lastEstimatedDate != null) {
                val calendar = Calendar.getInstance()
                // The parsed time has no real date, so only the hour and minute fields of the
                // result are used.
                calendar.time = lastEstimatedDate
                calendar.add(Calendar.MINUTE, duration.toInt())

                // Format and return the updated time
                timeFormat.format(calendar.time)
            } else {
                "Invalid Time"
            }
        }
    }

    /**
     * Drops the view binding. Pending task and coroutine callbacks then see _binding as null and
     * skip view updates.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
