package com.garritec.kit

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * The phone's eye: where its back faces, held up in portrait. Yaw comes from the game rotation
 * vector (gyro, no north, may drift) where there is one, else from the rotation vector; [north]
 * is the same direction's compass azimuth while the rotation vector answers.
 */
class Head(context: Context) {
    /** Degrees: [yaw] clockwise from the sensor's zero, [pitch] above the horizon, [roll] the
     *  screen's top turned clockwise from up. */
    data class Look(val yaw: Double, val pitch: Double, val roll: Double)

    private val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private var listener: SensorEventListener? = null

    var north: Double? = null
        private set

    fun start(cb: (Look, Long) -> Unit) {
        val compass = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        val gyro = sm.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
        val l = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                val look = look(e.values)
                if (e.sensor.type == Sensor.TYPE_ROTATION_VECTOR) north = look.yaw
                if (e.sensor.type == Sensor.TYPE_GAME_ROTATION_VECTOR || gyro == null)
                    cb(look, e.timestamp / 1_000_000)
            }
            override fun onAccuracyChanged(s: Sensor?, accuracy: Int) {}
        }
        listener = l
        for (s in listOfNotNull(compass, gyro)) sm.registerListener(l, s, SensorManager.SENSOR_DELAY_GAME)
    }

    fun stop() {
        listener?.let { sm.unregisterListener(it) }
        listener = null; north = null
    }

    private fun look(values: FloatArray): Look {
        val r = FloatArray(9)
        SensorManager.getRotationMatrixFromVector(r, values)
        // The back faces -Z of the device; world axes are east, north, up.
        val e = -r[2].toDouble(); val n = -r[5].toDouble(); val u = -r[8].toDouble()
        val az = atan2(e, n); val alt = asin(u.coerceIn(-1.0, 1.0))
        // The screen's top (+Y) against the upright "up" and "right" of that direction.
        val ux = r[1].toDouble(); val uy = r[4].toDouble(); val uz = r[7].toDouble()
        val up = -sin(az) * sin(alt) * ux - cos(az) * sin(alt) * uy + cos(alt) * uz
        val right = cos(az) * ux - sin(az) * uy
        val yaw = Math.toDegrees(az)
        return Look(if (yaw < 0) yaw + 360 else yaw, Math.toDegrees(alt), Math.toDegrees(atan2(right, up)))
    }
}
