package com.garritec.sky

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import kotlin.math.cos
import kotlin.math.sin

/** The phone's hardware for the tests and the start, through Robolectric's shadows alone. */
object Phone {
    private val TYPES = listOf(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GAME_ROTATION_VECTOR)

    /** A compass-referenced and a gyro-only rotation sensor. */
    fun sensors(c: Context) {
        val sm = c.getSystemService(SensorManager::class.java)!!
        for (type in TYPES) shadowOf(sm).addSensor(ShadowSensor.newInstance(type))
    }

    /** The phone upright, its back toward ([az], [alt]), at sensor time [ms]; the compass
     *  answers only when [north]. The quaternion turns the flat phone up by 90° + alt about east,
     *  then by az clockwise about up. */
    fun pose(c: Context, az: Double, alt: Double, ms: Long, north: Boolean = true) {
        val sm = c.getSystemService(SensorManager::class.java)!!
        val x = Math.toRadians(90 + alt) / 2; val z = Math.toRadians(-az) / 2
        val q = floatArrayOf((cos(z) * sin(x)).toFloat(), (sin(z) * sin(x)).toFloat(),
            (sin(z) * cos(x)).toFloat(), (cos(z) * cos(x)).toFloat())
        for (type in if (north) TYPES else TYPES.drop(1)) shadowOf(sm).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(type)!!).setValues(q)
                .setTimestamp(ms * 1_000_000).build())
    }

    fun gps(c: Context, lat: Double, lon: Double) {
        shadowOf(c.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }
}
