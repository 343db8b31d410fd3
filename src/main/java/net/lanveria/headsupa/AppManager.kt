/*
 * Turns microphone input into alert events and keeps every outlet in step with the armed state.
 * startRecording opens an AudioRecord and a worker thread. The thread's recordLoop measures each
 * block against an adapting background level and posts a loud block to the main thread. There
 * onLoudSound filters it by motion and recent touches, then hands an alert event to the cloud, the
 * event log, MQTT and the sound player. Arming and disarming go through armedChanged to the same
 * outlets, and MQTT callbacks, which arrive on other threads, are reposted to the main handler
 * before they touch recording state.
 */
package net.lanveria.headsupa

import android.app.Application
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.preference.PreferenceManager
import com.google.firebase.Timestamp
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import uk.co.welvavel.common.iab.v4.BillingDataSource

// Owns the monitor: microphone, motion, event log, cloud, MQTT, sound and billing. One per process,
// created by HeadsUpService. Every OnStateChangeListener call is made on the main thread.
class AppManager(
    private val context: Context,
    lifecycleOwner: LifecycleOwner,
) : EventsModel.StateChangeListener, MotionMonitor.MotionChangeListener, MqttManager.OnStateChangeListener {

    /**
     * A listener answering true to onRequestRecentTouches suppresses the current alert; every
     * other member only reports a change.
     */
    interface OnStateChangeListener {
        fun onRecordStateChanged(recording: Boolean)
        fun onLevel(level_dB: Int)
        fun onMotionChanged(inMotion: Boolean)
        fun onEventAdded(event: EventsModel.Event, historic: Boolean)
        fun onRemoteDeviceUpdated(device: CloudDevice)
        fun onAlarmCountCleared()
        fun onSettingsUpdated()
        fun onRequestRecentTouches(): Boolean
        fun onDbLimitExternallySet()
    }

    companion object {
        private const val TAG = "AppManager"
        private const val PREMIUM_SKU = "notifya_premium"
        // The app's public licence key is not in the sources, so no purchase verifies.
        private const val BASE64_PUBLIC_KEY = ""
        /**
         * Each block is a twentieth of a second of samples, e.g. 44100 Hz gives 2205 samples, and
         * recordLoop and the background time constant both count in blocks.
         */
        private const val BLOCKS_PER_SECOND = 20
        /**
         * Level callbacks go out at most every 200 ms, each carrying the peak of the blocks read
         * since the one before.
         */
        private const val LEVEL_REPORT_INTERVAL_ns = 200_000_000L
        // The background level follows each block until it settles, then adapts over seconds.
        private const val SETTLE_BLOCKS = 10
        /**
         * At 20 blocks per second, 5 s makes the background move 1/100 of the gap toward each new
         * block.
         */
        private const val BACKGROUND_TIME_CONSTANT_s = 5.0f
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Copy-on-write, so a listener may deregister from inside a callback while forEach is
     * iterating.
     */
    private val listeners = CopyOnWriteArrayList<OnStateChangeListener>()
    /**
     * Scope on the main dispatcher, handed to the billing source and cancelled in finalise.
     */
    private val billingScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    val eventsModel = EventsModel(context.filesDir)
    val cloudManager = CloudManager(context, eventsModel, lifecycleOwner)
    private val mqttManager = MqttManager(context, this)
    private val soundManager = SoundManager(context)
    private val motionMonitor = MotionMonitor(context)
    val notifyaBillingRepository = BillingDataSource(
        context.applicationContext as Application, billingScope,
        arrayOf(PREMIUM_SKU), null, null, BASE64_PUBLIC_KEY)

    /**
     * Alert threshold in dB above the background level; volatile because recordLoop reads it on
     * the recording thread while setDbLimit writes it.
     */
    @Volatile var dbLimit: Float = Constants.SettingsDefault.db_limit
        private set
    /**
     * Inverse of dbFromNormalized: the high alarm level maps to 0 and the noise floor to 1, so a
     * limit halfway between gives 0.5 and a sensitivityPercent of 50.
     */
    val dbLimit_normalized: Float
        get() = (Constants.Signals.typicalHighAlarm_dB - dbLimit) /
                (Constants.Signals.typicalHighAlarm_dB - Constants.Signals.noiseFloor_dB)

    /**
     * A new list on each read, so a caller keeps a snapshot that later adds and removes do not
     * change; the details objects inside are the model's own.
     */
    val remoteDevices: ArrayList<CloudDevice.FullDetails>
        get() = ArrayList(cloudManager.devicesModel.devices.map { it.details })

    private var disableWhenMoving = Constants.SettingsDefault.disable_when_moving
    private var runInBackground = Constants.SettingsDefault.run_in_background

    /**
     * Set by startRecording and cleared by stopRecording; recording() tests it, and posted work
     * compares against it to drop results from an older record.
     */
    private var audioRecord: AudioRecord? = null
    /**
     * Ownership token for the worker: recordLoop keeps going only while this names its own thread,
     * so clearing it is how stopRecording ends the loop.
     */
    @Volatile private var recordThread: Thread? = null

    init {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The saved limit, or the default on first run.
        dbLimit = prefs.getFloat(Constants.SettingsKey.db_limit, Constants.SettingsDefault.db_limit)

        eventsModel.registerStateChangeListener(this)
        motionMonitor.registerListener(this)
        cloudManager.devicesModel.onDeviceUpdated = { device -> notifyListeners { it.onRemoteDeviceUpdated(device) } }

        readSettings()
    }

    /**
     * A listener already present is ignored, so registering twice does not double each callback.
     */
    fun registerStateChangeListener(listener: OnStateChangeListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun deregisterStateChangeListener(listener: OnStateChangeListener) {
        listeners.remove(listener)
    }

    fun recording(): Boolean = audioRecord != null

    fun inMotion(): Boolean = motionMonitor.inMotion

    fun localDeviceDetails(): CloudDevice.FullDetails = cloudManager.localDeviceDetails()

    fun toggleRecording() {
        if (recording()) stopRecording() else startRecording()
    }

    // Slider 0..1 runs from the high alarm level (least sensitive) down to the noise floor.
    fun dbFromNormalized(value_normalized: Float): Float =
        Constants.Signals.typicalHighAlarm_dB -
                value_normalized * (Constants.Signals.typicalHighAlarm_dB - Constants.Signals.noiseFloor_dB)

    /**
     * Persists with apply() and reports the matching percentage to MQTT; a running loop uses the
     * new limit from its next block.
     */
    fun setDbLimit(value_dB: Float) {
        dbLimit = value_dB
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putFloat(Constants.SettingsKey.db_limit, value_dB).apply()
        mqttManager.setSensitivity(sensitivityPercent())
    }

    /**
     * Only the in-memory count changes here; listeners are told so they can redraw.
     */
    fun clearLocalAlertCount() {
        localDeviceDetails().eventCount = 0
        notifyListeners { it.onAlarmCountCleared() }
    }

    /**
     * This and the next two methods forward to cloudManager, which returns the affected device or
     * null; listeners hear only when a device comes back.
     */
    fun updateRemoteMonitoring(deviceId: String, monitor: Boolean) {
        cloudManager.updateRemoteMonitoring(deviceId, monitor)?.let { device ->
            notifyListeners { it.onRemoteDeviceUpdated(device) }
        }
    }

    fun clearRemoteEventCount(deviceId: String) {
        cloudManager.clearRemoteEventCount(deviceId)?.let { device ->
            notifyListeners { it.onRemoteDeviceUpdated(device) }
        }
    }

    fun removeRemoteDevice(deviceId: String) {
        cloudManager.removeRemoteDevice(deviceId)?.let { device ->
            notifyListeners { it.onRemoteDeviceUpdated(device) }
        }
    }

    /**
     * Preferences are reread before listeners are told, so they read the new values.
     */
    fun settingsUpdated() {
        readSettings()
        notifyListeners { it.onSettingsUpdated() }
    }

    // Whether the service must keep running once no activity is shown. With running in the
    // background off, local monitoring stops here.
    fun updateMonitoringState(): Boolean {
        if (!runInBackground) {
            if (recording()) stopRecording()
            return false
        }
        // Remote monitoring is refreshed before anyRemoteMonitoring is read.
        cloudManager.updateRemoteState()
        return recording() || cloudManager.anyRemoteMonitoring
    }

    /**
     * Recording stops first, while listeners and managers are still attached, so the Disarm event
     * and disarmed state still go out; callbacks are detached before the managers are finalised.
     */
    fun finalise() {
        Log.d(TAG, "Finalising")
        if (recording()) stopRecording()
        listeners.clear()
        cloudManager.devicesModel.onDeviceUpdated = null
        eventsModel.deregisterStateChangeListener(this)
        motionMonitor.deregisterListener(this)
        cloudManager.finalise()
        mqttManager.finalise()
        soundManager.sp.release()
        billingScope.cancel()
    }

    /**
     * Audio source and sample rate are not read here: startRecording reads them on each arm, so a
     * change takes effect on the next one.
     */
    private fun readSettings() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        soundManager.playSound = prefs.getBoolean(Constants.SettingsKey.play_alert_sound, Constants.SettingsDefault.play_alert_sound)
        disableWhenMoving = prefs.getBoolean(Constants.SettingsKey.disable_when_moving, Constants.SettingsDefault.disable_when_moving)
        runInBackground = prefs.getBoolean(Constants.SettingsKey.run_in_background, Constants.SettingsDefault.run_in_background)
        mqttManager.updateFromSettings()
    }

    private fun sensitivityPercent(): Int = (dbLimit_normalized * 100).roundToInt()

    private fun startRecording() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val source = prefs.getInt(Constants.SettingsKey.audio_source, Constants.SettingsDefault.audio_source)
        val sampleRate_Hz = prefs.getInt(Constants.SettingsKey.sample_rate_hz, Constants.SettingsDefault.sample_rate_hz)
        // Each read fills blockSize samples; the record's buffer is at least four blocks of 16-bit
        // samples (blockSize * 2 bytes each), or the platform minimum if that is larger.
        val blockSize = sampleRate_Hz / BLOCKS_PER_SECOND
        val minBufferSize = AudioRecord.getMinBufferSize(sampleRate_Hz, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)

        // A failed construction or an uninitialised record returns with no field set and no Arm
        // event, so recording() stays false.
        val record = try {
            AudioRecord(source, sampleRate_Hz, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                max(minBufferSize, blockSize * 2 * 4))
        } catch (e: Exception) {
            Log.e(TAG, "Unable to create audio record: ${e.message}")
            return
        }
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "Audio record not initialised")
            record.release()
            return
        }
        record.startRecording()
        audioRecord = record
        // Assigned before it starts: the loop runs while it is the current record thread.
        val t = thread(start = false, name = "HeadsUpRecord") { recordLoop(record, blockSize) }
        recordThread = t
        t.start()
        armedChanged(true)
    }

    /**
     * Both fields are cleared before stopping, so recording() reads false and posts still queued
     * see a different record; join waits for the loop to leave before release, so no read runs on
     * a released record.
     */
    private fun stopRecording() {
        val record = audioRecord ?: return
        val t = recordThread
        recordThread = null
        audioRecord = null
        record.stop()
        t?.join()
        record.release()
        armedChanged(false)
    }

    /**
     * Sends one armed flag to every outlet: an Arm or Disarm entry in the local log, the cloud
     * state, MQTT and listeners.
     */
    private fun armedChanged(armed: Boolean) {
        eventsModel.add(HuEvent(date = Timestamp.now(), type = if (armed) HuEvent.EventType.Arm else HuEvent.EventType.Disarm))
        cloudManager.setLocalState(if (armed) CloudDeviceDetails.State.Armed else CloudDeviceDetails.State.Disarmed)
        cloudManager.updateLocalDeviceInCloud()
        mqttManager.setArmed(armed)
        notifyListeners { it.onRecordStateChanged(armed) }
    }

    // Runs on the recording thread until stopRecording clears recordThread.
    private fun recordLoop(record: AudioRecord, blockSize: Int) {
        val buffer = ShortArray(blockSize)
        val backgroundAdapt = 1.0f / (BLOCKS_PER_SECOND * BACKGROUND_TIME_CONSTANT_s)
        // Running estimate of the room's level; block levels are measured against it, so the limit
        // is relative to the surroundings.
        var background_dB = 0f
        var blocks = 0
        var inSound = false
        var reportLevel_dB = 0f
        var lastReport_ns = System.nanoTime()

        // n == 0 loops straight back to the ownership check, so an empty read still lets the loop
        // end when stopped.
        while (recordThread === Thread.currentThread()) {
            val n = record.read(buffer, 0, blockSize)
            if (n < 0) {
                Log.e(TAG, "Audio read failed: $n")
                break
            }
            if (n == 0) continue

            var sum = 0.0
            for (i in 0 until n) sum += buffer[i].toDouble() * buffer[i]
            // RMS of the block in dB per sample unit; clamping the RMS at 1 makes silence 0 dB
            // rather than minus infinity. An RMS of 100 gives 40 dB and 10000 gives 80 dB.
            val block_dB = 20f * log10(max(1.0, sqrt(sum / n))).toFloat()

            // The first SETTLE_BLOCKS blocks, half a second, only set the background, with no
            // alert and no level report.
            if (blocks < SETTLE_BLOCKS) {
                blocks++
                background_dB = block_dB
                continue
            }

            // The level is taken before the background moves, so a jump counts in full: from 40 dB
            // to 80 dB gives a level of 40, and the background then moves to 40.4.
            val level_dB = max(0f, block_dB - background_dB)
            background_dB += (block_dB - background_dB) * backgroundAdapt

            // One alert per sound: the next needs the level to fall below the limit first.
            if (level_dB > dbLimit) {
                if (!inSound) {
                    inSound = true
                    mainHandler.post { onLoudSound(record, level_dB) }
                }
            } else {
                inSound = false
            }

            // Peak since the last report.
            reportLevel_dB = max(reportLevel_dB, level_dB)
            val now_ns = System.nanoTime()
            if (now_ns - lastReport_ns >= LEVEL_REPORT_INTERVAL_ns) {
                val reported = reportLevel_dB.roundToInt()
                // Dropped on arrival if recording stopped or restarted since, so no level from an
                // old record reaches listeners.
                mainHandler.post { if (audioRecord === record) listeners.forEach { it.onLevel(reported) } }
                reportLevel_dB = 0f
                lastReport_ns = now_ns
            }
        }
    }

    // Main thread: a sound passed the limit while recording with this record.
    private fun onLoudSound(record: AudioRecord, level_dB: Float) {
        // A post can arrive after stopRecording or a restart; comparing records drops it.
        if (audioRecord !== record) return
        if (disableWhenMoving && inMotion()) {
            Log.d(TAG, "Ignoring sound while moving")
            return
        }
        // inSound is already set on the recording thread, so a sound suppressed here cannot alert
        // again until it falls below the limit.
        if (listeners.any { it.onRequestRecentTouches() }) {
            Log.d(TAG, "Ignoring sound after a touch")
            return
        }
        val event = HuEvent(date = Timestamp.now(), type = HuEvent.EventType.Alert, value = level_dB.roundToInt().toString())
        // Counted by the cloud first, so listeners hearing of the event read the new count.
        cloudManager.addEvent(event)
        eventsModel.add(event)
        mqttManager.triggerAlert()
        soundManager.playAlert()
    }

    /**
     * On the main thread the call runs inline, so listeners are updated before the caller
     * continues; from any other thread it is posted.
     */
    private fun notifyListeners(call: (OnStateChangeListener) -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listeners.forEach(call)
        } else {
            mainHandler.post { listeners.forEach(call) }
        }
    }

    // EventsModel
    override fun onEventAdded(event: EventsModel.Event, historic: Boolean) {
        notifyListeners { it.onEventAdded(event, historic) }
    }

    // MotionMonitor
    override fun onMotionChange(inMotion: Boolean) {
        notifyListeners { it.onMotionChanged(inMotion) }
    }

    // MqttManager: called on its own threads
    override fun connectionStateChanged(connected: Boolean) {
        Log.d(TAG, "MQTT connected: $connected")
        // Only a new connection pushes state, posted so recording() and sensitivityPercent read
        // main-thread state.
        if (connected) {
            mainHandler.post {
                mqttManager.setArmed(recording())
                mqttManager.setSensitivity(sensitivityPercent())
            }
        }
    }

    /**
     * The percentage becomes a normalised value and then a limit; setDbLimit echoes the rounded
     * percentage back, e.g. 37 becomes 0.37, a limit, and 37 again.
     */
    override fun sensitivityChanged(sensitivity_percent: Int) {
        mainHandler.post {
            setDbLimit(dbFromNormalized(sensitivity_percent / 100f))
            notifyListeners { it.onDbLimitExternallySet() }
        }
    }

    /**
     * Toggles only on a mismatch, so a repeated command does nothing; if startRecording fails,
     * recording() stays false.
     */
    override fun armStateChanged(armed: Boolean) {
        mainHandler.post {
            if (armed != recording()) toggleRecording()
        }
    }
}
