/*
 * Listens to the GPS and network providers, turns each Location into a Fix tagged GPS or NET,
 * writes it to the "spot" preferences and then passes it to the callback. saved() rebuilds the
 * last written fix, tagged SAVED, so a new start can begin from it.
 */
package com.garritec.kit

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager

/** Where the phone is: GPS and network fixes, the last one saved for the next start. */
class Spot(context: Context) {
    private val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val prefs = context.getSharedPreferences("spot", Context.MODE_PRIVATE)
    private var listener: LocationListener? = null

    /** The last fix saved, as [Fix.From.SAVED]; null before the first. */
    fun saved(): Fix? {
        // Coordinates are kept as strings so the full Double survives; a missing or unparsable
        // value gives null.
        val lat = prefs.getString("lat", null)?.toDoubleOrNull() ?: return null
        val lon = prefs.getString("lon", null)?.toDoubleOrNull() ?: return null
        return Fix(Geo.At(lat, lon), prefs.getFloat("acc", 0f), prefs.getLong("ms", 0L), Fix.From.SAVED)
    }

    fun start(cb: (Fix) -> Unit) {
        val l = LocationListener { loc: Location ->
            val f = Fix(Geo.At(loc.latitude, loc.longitude), loc.accuracy, loc.time,
                if (loc.provider == LocationManager.GPS_PROVIDER) Fix.From.GPS else Fix.From.NET)
            prefs.edit().putString("lat", f.at.lat.toString()).putString("lon", f.at.lon.toString())
                .putFloat("acc", f.acc).putLong("ms", f.ms).apply()
            cb(f)
        }
        listener = l
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER))
            // Providers the device lacks are skipped; both use one listener, at most one update a
            // second and no minimum distance.
            if (p in lm.allProviders) lm.requestLocationUpdates(p, 1000L, 0f, l)
    }

    fun stop() {
        listener?.let { lm.removeUpdates(it) }
        listener = null
    }
}
