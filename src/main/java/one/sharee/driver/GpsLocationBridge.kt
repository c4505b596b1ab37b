/*
 * Serves device location to Flutter in two ways: a method call returns a recent, accurate hardware
 * GPS fix or null, and an event stream pushes live fixes. Listening checks fine-location
 * permission, subscribes one listener to every enabled provider, asks for a one-shot GPS fix and
 * schedules a delayed flush. GPS fixes are sent at once and cancel the flush, while non-GPS fixes
 * are only held, keeping the best, for the flush to send if no GPS fix came first. onListen and
 * stopUpdates both reset the shared state, and location callbacks and the flush run on the main
 * thread.
 */
package one.sharee.driver

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationRequest
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.core.content.ContextCompat

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Native GPS behind one MethodChannel + one EventChannel.
 * Prefers GPS hardware; network is only a short fallback.
 */
class GpsLocationBridge(private val activity: Activity) : EventChannel.StreamHandler {

    /**
     * Nullable because getSystemService may return null; every use checks it and reports or
     * returns null.
     */
    private val locationManager: LocationManager? =
        activity.getSystemService(LocationManager::class.java)
    private val mainHandler = Handler(Looper.getMainLooper())

    private var events: EventChannel.EventSink? = null
    private var listener: LocationListener? = null
    private var currentSignal: CancellationSignal? = null
    /**
     * Set once a GPS fix is sent in the current stream; after that, non-GPS fixes are dropped and
     * the flush sends nothing.
     */
    private var emittedGps = false
    /**
     * Keeps the flush from being posted more than once per listen.
     */
    private var networkGracePosted = false

    /**
     * Runs once, NETWORK_GRACE_MS after listening, and sends the held non-GPS fix only while no
     * GPS fix has been sent.
     */
    private val flushNetwork = Runnable {
        if (emittedGps) return@Runnable
        val fallback = heldNetwork ?: return@Runnable
        events?.success(toMap(fallback))
    }

    /**
     * Best non-GPS fix seen so far in this stream, replaced only when isBetter prefers the new
     * one.
     */
    private var heldNetwork: Location? = null

    /**
     * The method channel answers only lastKnownGps, with a map or null; any other method reports
     * not implemented.
     */
    fun register(messenger: BinaryMessenger) {
        MethodChannel(messenger, METHOD).setMethodCallHandler { call, result ->
            when (call.method) {
                "lastKnownGps" -> result.success(lastKnownGpsOnly())
                else -> result.notImplemented()
            }
        }
        EventChannel(messenger, EVENTS).setStreamHandler(this)
    }

    fun detach() {
        stopUpdates()
    }

    private fun hasFine(): Boolean =
        ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    /** Only trust recent hardware GPS — never network-only "last known". */
    private fun lastKnownGpsOnly(): Map<String, Any>? {
        if (!hasFine()) return null
        val lm = locationManager ?: return null
        val loc = try {
            lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        } catch (_: Exception) {
            null
        } ?: return null
        // A fix is rejected if either clock puts it over 60 s old, e.g. 70 000 ms returns null.
        if (ageMsOf(loc) > MAX_LAST_KNOWN_AGE_MS) return null
        if (loc.hasAccuracy() && loc.accuracy > MAX_LAST_KNOWN_ACCURACY_M) return null
        return toMap(loc)
    }

    /**
     * State is reset before any check, so a held fix or GPS flag from an earlier stream cannot
     * carry over.
     */
    override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {
        events = sink
        emittedGps = false
        heldNetwork = null
        networkGracePosted = false
        // With a null sink the reset still happens but nothing is subscribed.
        sink ?: return
        if (!hasFine()) {
            sink.error("denied", "fine location not granted", null)
            return
        }
        val lm = locationManager ?: run {
            sink.error("gps_fail", "no location manager", null)
            return
        }
        val providers = activeProviders(lm)
        if (providers.isEmpty()) {
            sink.error("gps_off", "location providers disabled", null)
            return
        }

        // One listener serves every provider; dispatch decides per fix whether to send or hold it.
        val handler = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                dispatch(location, sink)
            }

            // Batched fixes are dispatched one by one, in the order given.
            override fun onLocationChanged(locations: MutableList<Location>) {
                locations.forEach { onLocationChanged(it) }
            }

            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
            override fun onProviderEnabled(provider: String) = Unit
            override fun onProviderDisabled(provider: String) = Unit
        }
        listener = handler
        try {
            for (p in providers) requestUpdates(lm, p, handler)
            requestCurrentGps(lm, sink)
            if (!networkGracePosted) {
                networkGracePosted = true
                mainHandler.postDelayed(flushNetwork, NETWORK_GRACE_MS)
            }
        } catch (e: Exception) {
            // The failure reaches Dart as gps_fail with the exception message.
            sink.error("gps_fail", e.message, null)
        }
    }

    /**
     * Drops fixes older than MAX_LIVE_AGE_MS and fixes whose sink is no longer current, as after a
     * cancel or a new listen.
     */
    private fun dispatch(location: Location, sink: EventChannel.EventSink) {
        if (elapsedAgeMsOf(location) > MAX_LIVE_AGE_MS) return
        if (events !== sink) return
        if (isGps(location)) {
            emittedGps = true
            mainHandler.removeCallbacks(flushNetwork)
            sink.success(toMap(location))
            return
        }
        if (emittedGps) return
        val prev = heldNetwork
        // With a held fix 20 s old, a 2 s old fix replaces it whatever its accuracy, since 2 000 +
        // 15 000 < 20 000.
        if (prev == null || isBetter(location, prev)) {
            heldNetwork = location
        }
    }

    /**
     * From Android S on, GPS asks for high-accuracy quality and other providers for balanced
     * quality; both paths use an 800 ms interval and no minimum distance.
     */
    private fun requestUpdates(lm: LocationManager, provider: String, l: LocationListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val quality = if (provider == LocationManager.GPS_PROVIDER) {
                LocationRequest.QUALITY_HIGH_ACCURACY
            } else {
                LocationRequest.QUALITY_BALANCED_POWER_ACCURACY
            }
            val request = LocationRequest.Builder(INTERVAL_MS)
                .setQuality(quality)
                .setMinUpdateIntervalMillis(INTERVAL_MS)
                .setMinUpdateDistanceMeters(0f)
                .build()
            lm.requestLocationUpdates(provider, request, activity.mainExecutor, l)
        } else {
            @Suppress("DEPRECATION")
            lm.requestLocationUpdates(provider, INTERVAL_MS, 0f, l, Looper.getMainLooper())
        }
    }

    /**
     * Asks for a one-shot GPS fix on Android R and later; any earlier request is cancelled first,
     * so at most one is outstanding.
     */
    private fun requestCurrentGps(lm: LocationManager, sink: EventChannel.EventSink) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) return
        try {
            currentSignal?.cancel()
            val signal = CancellationSignal().also { currentSignal = it }
            lm.getCurrentLocation(LocationManager.GPS_PROVIDER, signal, activity.mainExecutor) { loc ->
                if (loc != null && events === sink) dispatch(loc, sink)
            }
        } catch (_: Exception) {
            // ignore — streaming updates still run
        }
    }

    /**
     * Lists GPS, then fused on Android S and later, then network, including only enabled
     * providers; distinct removes any repeats.
     */
    private fun activeProviders(lm: LocationManager): List<String> {
        val list = mutableListOf<String>()
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            list.add(LocationManager.GPS_PROVIDER)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            lm.isProviderEnabled(LocationManager.FUSED_PROVIDER)
        ) {
            list.add(LocationManager.FUSED_PROVIDER)
        }
        if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            list.add(LocationManager.NETWORK_PROVIDER)
        }
        return list.distinct()
    }

    override fun onCancel(arguments: Any?) {
        stopUpdates()
    }

    /**
     * Clearing events makes late callbacks fail the sink check in dispatch, so nothing is sent
     * after a stop.
     */
    private fun stopUpdates() {
        mainHandler.removeCallbacks(flushNetwork)
        currentSignal?.cancel()
        currentSignal = null
        emittedGps = false
        heldNetwork = null
        networkGracePosted = false
        val l = listener
        listener = null
        events = null
        if (l != null) {
            try {
                locationManager?.removeUpdates(l)
            } catch (_: Exception) {
            }
        }
    }

    companion object {
        const val METHOD = "one.sharee.driver/gps"
        const val EVENTS = "one.sharee.driver/gps_updates"
        private const val INTERVAL_MS = 800L
        // Short grace: if GPS has not fixed, fall back to network.
        private const val NETWORK_GRACE_MS = 8_000L
        /**
         * Live fixes older than this, by elapsed-realtime age, are never sent.
         */
        private const val MAX_LIVE_AGE_MS = 12_000L
        private const val MAX_LAST_KNOWN_AGE_MS = 60_000L
        private const val MAX_LAST_KNOWN_ACCURACY_M = 50f

        fun isGps(loc: Location): Boolean =
            loc.provider == LocationManager.GPS_PROVIDER

        /**
         * Age by the monotonic elapsed-realtime clock, which wall-clock changes do not move; the
         * older-version path is clamped so it never goes below zero.
         */
        fun elapsedAgeMsOf(loc: Location): Long {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                loc.elapsedRealtimeAgeMillis
            } else {
                ((SystemClock.elapsedRealtimeNanos() - loc.elapsedRealtimeNanos) / 1_000_000L)
                    .coerceAtLeast(0L)
            }
        }

        /**
         * Takes the larger of monotonic and wall-clock age, so a fix counts as stale if either
         * clock says so.
         */
        fun ageMsOf(loc: Location): Long {
            val elapsed = elapsedAgeMsOf(loc)
            val wall = (System.currentTimeMillis() - loc.time).coerceAtLeast(0L)
            return maxOf(elapsed, wall)
        }

        /**
         * Ages within 15 s of each other count as comparable, and then the smaller accuracy radius
         * wins, a winning ties; a missing accuracy counts as 9999 m, so 30 m beats none.
         */
        fun isBetter(a: Location, b: Location): Boolean {
            val ageA = ageMsOf(a)
            val ageB = ageMsOf(b)
            if (ageA + 15_000 < ageB) return true
            if (ageB + 15_000 < ageA) return false
            val accA = if (a.hasAccuracy()) a.accuracy else 9999f
            val accB = if (b.hasAccuracy()) b.accuracy else 9999f
            return accA <= accB
        }

        /**
         * age_ms is computed when the map is built, and a null provider becomes an empty string.
         */
        fun toMap(loc: Location): Map<String, Any> = hashMapOf(
            "lat" to loc.latitude,
            "lng" to loc.longitude,
            "accuracy" to loc.accuracy.toDouble(),
            "altitude" to loc.altitude,
            "age_ms" to ageMsOf(loc),
            "provider" to (loc.provider ?: ""),
            "has_altitude" to loc.hasAltitude(),
            "time_ms" to loc.time,
        )
    }
}
