/*
 * Turns linear acceleration readings into a moving/still flag and tells the registered listener
 * only when that flag flips. A single reading above the threshold marks motion at once, while
 * going still needs a run of quiet readings.
 */
package net.lanveria.headsupa

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * Starts listening on construction and stops when its listener is deregistered. On a device
 * without a linear acceleration sensor, inMotion stays false and the listener is never called.
 */
class MotionMonitor(
        private var mContext: Context
    ) : SensorEventListener {

    companion object {
        private const val TAG = "MotionMonitor"
    }

    private var mListener: MotionChangeListener? = null

    private val sensorManager: SensorManager = mContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    var inMotion = false
    private var inMotionCount = 0
    /**
     * 200000 µs requests 5 readings per second; the 60000 µs latency lets the sensor batch up to
     * 60 ms of readings.
     */
    private val samplingPeriod_us = 1000 * 1000 / 5
    private val maxReportLatency_us: Int = 1000 * 60
    private val stillDuration_s = 1.0
    /**
     * ceil(1.0 × 1000000 / 200000) = 5, so stillness is declared on the sixth quiet reading in a
     * row, about 1.2 s at the requested rate.
     */
    private val stillDurationCount: Int = (stillDuration_s * 1000 * 1000 / samplingPeriod_us).let { ceil(it) }.toInt()

    init {
        val linearAccelerationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
        if (linearAccelerationSensor != null)
            sensorManager.registerListener(this,
                    linearAccelerationSensor,
                    samplingPeriod_us,
                    maxReportLatency_us)
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) { }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event?.sensor?.type != Sensor.TYPE_LINEAR_ACCELERATION) return
        var notify = false
        // Vector length in m/s²; a reading of (0.2, 0.2, 0.1) gives exactly 0.3, which is not
        // above the threshold and counts as quiet.
        val magnitude = sqrt(event.values[0]*event.values[0] + event.values[1]*event.values[1] + event.values[2]*event.values[2])
        if (magnitude > 0.3) {
            if (!inMotion) {
                inMotion = true
                notify = true
                Log.d(TAG, "Movement Detected $magnitude")
            }
            // Any movement resets the quiet run, so the quiet readings must be consecutive.
            inMotionCount = 0
        } else if (inMotion) {
            inMotionCount++
            if (inMotionCount > stillDurationCount) {
                inMotion = false
                notify = true
                Log.d(TAG, "Stationary Detected")
            }
        }

        if (notify)
            mListener?.onMotionChange(inMotion)
    }

    fun registerListener(listener: MotionChangeListener) {
        // Replaces any earlier listener; only one is held.
        mListener = listener
    }

    fun deregisterListener(listener: MotionChangeListener) {
        // A stale deregister cannot drop a newer listener. The sensor stops with its listener.
        if (listener === mListener) {
            mListener = null
            sensorManager.unregisterListener(this)
        }
    }

    interface MotionChangeListener {
        fun onMotionChange(inMotion: Boolean)
    }
}
