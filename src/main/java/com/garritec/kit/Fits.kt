/*
 * Stores the view fit's fov and pitch0 as floats in private preferences and reads them back, so
 * both lose Double precision on the way.
 */
package com.garritec.kit

import android.content.Context

/** The user's fit of the view, kept in SharedPreferences. */
object Fits {
    private fun prefs(c: Context) = c.getSharedPreferences("fits", Context.MODE_PRIVATE)

    fun load(c: Context): World.Fit {
        val p = prefs(c); val d = World.Fit()
        // Keys not yet written fall back to World.Fit's defaults, fov 30 and pitch0 0.
        return World.Fit(p.getFloat("fov", d.fov.toFloat()).toDouble(), p.getFloat("pitch0", d.pitch0.toFloat()).toDouble())
    }

    fun save(c: Context, fit: World.Fit) {
        prefs(c).edit().putFloat("fov", fit.fov.toFloat()).putFloat("pitch0", fit.pitch0.toFloat()).apply()
    }
}
