/*
 * Mirrors an AppManager's state into LiveData fields for the UI to observe. setAppManager copies a
 * snapshot of recording, motion, events, device list and alarm count, then registers one
 * state-change listener whose callbacks keep those fields current. onCleared deregisters that
 * listener. Remote totals are recomputed through calcRemoteEvents each time the remote device list
 * is replaced. LiveData.setValue must run on the main thread, so setAppManager and the listener
 * callbacks have to be called there.
 */
package net.lanveria.headsupa

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData

class MainViewModel : ViewModel() {
    lateinit var appManagerAvailable: MutableLiveData<Boolean>
    lateinit var armed: MutableLiveData<Boolean>
    lateinit var alarmCount: MutableLiveData<Int>
    lateinit var remoteAlarmCount: MutableLiveData<Int>
    lateinit var level_dB: MutableLiveData<Int>
    lateinit var inMotion: MutableLiveData<Boolean>
    lateinit var remoteDevices: MutableLiveData<ArrayList<CloudDevice.FullDetails>>
    lateinit var events: MutableLiveData<ArrayList<EventsModel.Event>>
    lateinit var anyRemoteMonitored: MutableLiveData<Boolean>
    /**
     * Counter bumped by one on each settings update; it carries no setting itself and only gives
     * observers a new value.
     */
    lateinit var settingsUpdated: MutableLiveData<Int>
    lateinit var lastTouch: MutableLiveData<Long>
    lateinit var sensitivityExternallyUpdated: MutableLiveData<Int>

    /**
     * Null until setAppManager has run, or when the manager has no billing repository; each call
     * builds a new LiveData.
     */
    fun isPremium(): LiveData<Boolean>? {
        return appManager?.notifyaBillingRepository?.isPurchased("notifya_premium")?.asLiveData()
    }

    companion object {
        private const val TAG = "MainViewModel"
    }

    private var appManager: AppManager? = null

    init {
        appManagerAvailable = MutableLiveData(false)
        armed = MutableLiveData(false)
        // -1 marks counts and the level not yet read; setAppManager replaces both counts, while
        // level_dB waits for the first onLevel or the next stop of recording.
        alarmCount = MutableLiveData(-1)
        remoteAlarmCount = MutableLiveData(-1)
        level_dB = MutableLiveData(-1)
        inMotion = MutableLiveData(false)
        remoteDevices = MutableLiveData(ArrayList())
        events = MutableLiveData(ArrayList())
        anyRemoteMonitored = MutableLiveData(false)
        settingsUpdated = MutableLiveData(0)
        lastTouch = MutableLiveData(0L)
        sensitivityExternallyUpdated = MutableLiveData(0)

        Log.d(TAG, "Creating view model")
    }

    override fun onCleared() {
        Log.d(TAG, "Clearing view model")
        // Deregistering here stops the AppManager from calling into a view model that is being
        // discarded.
        removeAppManager()
        super.onCleared()
    }

    public fun setAppManager(_appManager: AppManager) {
        // Same-instance calls are a no-op, so the listener is not registered twice with one
        // manager.
        if (_appManager === appManager) {
            Log.d(TAG, " App manager already set to $this")
            return
        }
        appManager = _appManager
        Log.d(TAG, "Registering appmanagerlistener: $mAppManagerStateChangeListener to $this. Our events size currently: ${events.value?.size}")
        // The snapshot is taken before registering; later changes arrive only through the
        // listener.
        events.value = appManager?.eventsModel?.getEvents()
        armed.value = appManager?.recording()
        remoteDevices.value = appManager?.remoteDevices
        inMotion.value = appManager?.inMotion()
        alarmCount.value = appManager?.localDeviceDetails()?.eventCount
        calcRemoteEvents()

        appManager?.registerStateChangeListener(mAppManagerStateChangeListener)
    }

    private fun removeAppManager() {
        if (null != appManager) {
            Log.d(TAG, "Removing appmanagerlistener: $mAppManagerStateChangeListener from $this")
            appManager?.deregisterStateChangeListener(mAppManagerStateChangeListener)
            appManager = null
        }
    }

    private val mAppManagerStateChangeListener: AppManager.OnStateChangeListener =
        object : AppManager.OnStateChangeListener {
            override fun onRecordStateChanged(recording: Boolean) {
                Log.d(TAG, "onRecordStateChanged from $this")
                // Only a real change is applied, so repeated reports do not re-notify observers of
                // armed.
                if (armed.value != recording) {
                    armed.value = recording

                    // Handle removing level
                    if (!recording)
                        level_dB.value = -1
                }
            }

            override fun onLevel(level_dB: Int) {
                this@MainViewModel.level_dB.value = level_dB
            }

            override fun onMotionChanged(inMotion: Boolean) {
                this@MainViewModel.inMotion.value = inMotion
            }

            override fun onEventAdded(event: EventsModel.Event, historic: Boolean) {
                Log.d(TAG, "onEventAdded from $this")
                // The else binds to the event.local check: non-Alert events change no count, local
                // alerts refresh alarmCount, and remote alerts refresh the device list and remote
                // totals.
                if (event.detail.type == HuEvent.EventType.Alert)
                    if (event.local)
                        alarmCount.value = appManager?.localDeviceDetails()?.eventCount
                    else {
                        remoteDevices.value = appManager?.remoteDevices
                        calcRemoteEvents()
                    }
                // Make sure event timeline is updated
                events.value = appManager?.eventsModel?.getEvents()
            }

            override fun onRemoteDeviceUpdated(device: CloudDevice) {
                remoteDevices.value = appManager?.remoteDevices
                calcRemoteEvents()
            }

            override fun onAlarmCountCleared() {
                alarmCount.value = appManager?.localDeviceDetails()?.eventCount
            }

            override fun onSettingsUpdated() {
                settingsUpdated.value = (settingsUpdated.value ?: 0) + 1
            }

            override fun onRequestRecentTouches(): Boolean {
                // True when the last touch is under 500 ms old; lastTouch 10000 and now 10400
                // gives 400, so true. With lastTouch 0 the gap is the whole epoch time, so false.
                return System.currentTimeMillis() - (lastTouch.value ?: 0L) < 500
            }

            override fun onDbLimitExternallySet() {
                this@MainViewModel.sensitivityExternallyUpdated.let { it.value = (it.value ?: 0) + 1 }
            }
        }

    /**
     * updateRemoteState runs first, so both values are read after it; before setAppManager nothing
     * happens.
     */
    private fun calcRemoteEvents() {
        appManager?.let { manager ->
            manager.cloudManager.updateRemoteState()
            anyRemoteMonitored.value = manager.cloudManager.anyRemoteMonitoring
            remoteAlarmCount.value = manager.cloudManager.totalRemoteEvents
        }
    }

    fun clearEvents() {
        appManager?.eventsModel?.clearEvents()
        events.value = appManager?.eventsModel?.getEvents()
    }
}
