package net.lanveria.headsupa

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.google.firebase.dynamiclinks.ktx.androidParameters
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.dynamiclinks.ktx.iosParameters
import com.google.firebase.dynamiclinks.ktx.shortLinkAsync
import com.google.firebase.ktx.Firebase
import java.io.File
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToInt
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

// Deals with our remote and local cloud devices. All cloud communication goes through here.
class CloudManager(
    // context
    private val context: Context,

    // models
    eventsModel: EventsModel,

    // UI stuff
    mLifecycleOwner: LifecycleOwner,
): CoroutineScope {

    companion object {
        private const val TAG = "CloudMgr"
    }

    private var job: CompletableJob = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    // local storage and identity of this device
    private val localDir = File(context.filesDir, "CloudManager")
    private val localId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    private val mAccountManager = HuAccountManager()

    // all remote devices db
    val devicesModel = CloudDevicesModel(localDir, localId, eventsModel)

    // local device db
    private val mLocalDevice = CloudDevice()

    // timed store local device to cloud
    private val mLocalUpdateTimer = Timer("LocalUpdateTimer")

    // update local monitoring and events state
    var anyRemoteMonitoring: Boolean = false; private set
    var totalRemoteEvents: Int = 0; private set
    fun getLinkShortCode() = mLocalDevice.details.main.linkId
    /**
     * An empty string means no link has been created yet.
     */
    fun getLinkFullUrl() = if(mLocalDevice.details.main.linkId.isBlank()) { "" } else { "https://links.sharelink.example/links/" +  mLocalDevice.details.main.linkId }

    // signed in observer
    private val mSignInObserver: Observer<Boolean> = Observer<Boolean> { signedIn: Boolean ->
        Log.d(TAG, "Updating signed in to $signedIn")
        if(signedIn) {
            mLocalDevice.details.main.uid = mAccountManager.currentUser().uid()
            Log.d(TAG, "USER ID ${mLocalDevice.details.main.uid}")
            // no link yet, so create one now that we have a user
            if(mLocalDevice.details.main.linkId.isBlank()) {
                // createLink suspends on the network, so it runs in this scope on Main while the
                // remotes are connected straight away.
                launch(Dispatchers.Main) {
                    createLink()
                }
            }
            connectRemotes()
        } else {
            mLocalDevice.details.main.uid = ""
            // Listeners are dropped, but each remote's monitoringEnabled is left as is so
            // connectRemotes can restore them on the next sign-in.
            disconnectRemotes()
        }
    }


    init {
        Log.d(TAG, "Cloud manager init")

        // ensure our folder exists
        if(!localDir.exists()) {
            localDir.mkdirs()
        }

        // to start with, this device is disabled, null user and a client
        mLocalDevice.details.main.id = localId
        mLocalDevice.details.main.uid = ""
        mLocalDevice.details.main.model = "${Build.MANUFACTURER} ${Build.MODEL}"
        mLocalDevice.details.main.name = mLocalDevice.details.main.id
        mLocalDevice.details.main.state = CloudDeviceDetails.State.Disarmed
        // First run comes 10 s after construction, then every 60 s; the Timer's thread hands each
        // run to the main one, where the local device is changed too. Each run returns at once
        // until a user is signed in.
        mLocalUpdateTimer.schedule(object : TimerTask() {
            override fun run() {
                launch { updateLocalDeviceInCloud() }
            }
        }, 1000 * 10, 1000 * 60)

        // load existing
        load()

        // respond to signed in changing
        mAccountManager.signedIn.observe(mLifecycleOwner, mSignInObserver)
    }

    // publish the local device's battery state to the cloud
    fun updateLocalDeviceInCloud() {
        if(mLocalDevice.details.main.uid.isBlank()) {
            return;
        }
        val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // A null receiver registers nothing; the call only returns the last sticky
        // ACTION_BATTERY_CHANGED intent, or null if there is none.
        val batteryStatus: Intent? = context.registerReceiver(null, ifilter)

        val batteryPct: Float? = batteryStatus?.let { intent ->
            val level: Int = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale: Int = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Level is multiplied before the float divide, e.g. level 1 of scale 3 gives 33.33,
            // which rounds to 33 below.
            level * 100 / scale.toFloat()
        }

        // update the local device with the current battery level and state
        mLocalDevice.details.main.batteryLevel_percent = batteryPct?.roundToInt() ?: 0
        val status: Int = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // A full battery on the charger counts as charging; every other status, including unknown
        // (-1), counts as discharging.
        val isCharging: Boolean = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        mLocalDevice.details.main.batteryState = if(isCharging) { CloudDeviceDetails.BatteryState.Charging } else { CloudDeviceDetails.BatteryState.Discharging }

        // publish
        mLocalDevice.updateToCloud()
    }

    fun setLocalState(state: CloudDeviceDetails.State) {
        mLocalDevice.details.main.state = state
    }

    // add to local as an event that can be uploaded
    fun addEvent(event: HuEvent) {
        // currently not signed in?
        if(mAccountManager.currentUser().uid().isBlank()) {
            return;
        }

        // shove in as an event for uploading
        mLocalDevice.addEvent(event)
    }

    // save to local storage
    fun save() {
        Log.d(TAG, "Saving to local storage")
        // save info for local device
        saveLocal()
        // and save the remotes
        devicesModel.save()
    }

    // local state
    private fun saveLocal() {
        // just the local session state
        val file = File(localDir, "local.json")

        // and write it out
        val json = mLocalDevice.details.toJson()
        if (json == null) {
            Log.e(TAG, "Unable to convert session to save to json: ${mLocalDevice.details}")
            return
        }
        file.writeText(json)
    }

    // restore info from persisted storage
    private fun load() {
        // just the local state
        val file = File(localDir, "local.json")
        if(file.exists()) {
            // read from the file
            val jsonStr = file.readText()
            val data = CloudDevice.FullDetails.fromJson(jsonStr)
            if (data != null) {
                Log.d(TAG, "Loaded local device from file: $data")
                mLocalDevice.details.main.created = data.main.created;
                // Only created and linkId are restored; id, model, name and state come from init
                // and uid comes from sign-in.
                mLocalDevice.details.main.linkId = data.main.linkId;
                // if no link, get a new one later when we're signed in
            } else {
                Log.e(TAG, "Unable to load local device from file ${file.absolutePath}")
                // remove it. hide the evidence
                if (!file.delete()) Log.e(TAG, "Failed to delete ${file.absolutePath}")
            }
        }

        // and reload the remote devices
        devicesModel.load()
    }

    fun finalise() {
        // The timer is stopped first so no scheduled upload starts after the final save.
        mLocalUpdateTimer.cancel()
        // store state
        save()
        // make sure we close everything neatly
        devicesModel.finalise()
        job.cancel()
    }

    private fun connectRemotes() {
        // nothing to connect if we're not signed in
        if(mAccountManager.currentUser().uid().isBlank()) {
            return
        }

        // connect up any missing listeners
        Log.d(TAG, "Connecting ${devicesModel.devices.size} remotes")
        for(remote in devicesModel.devices) {
            if(remote.details.monitoringEnabled) {
                remote.addRemoteListeners()
            } else {
                remote.removeRemoteListeners()
            }
        }

        // and update some stuff
        updateRemoteState()
    }

    private fun disconnectRemotes() {
        for (remote in devicesModel.devices) {
            remote.removeRemoteListeners()
        }
    }

    enum class AddRemoteResult {
        Success,
        InvalidCode,
        DeviceExists,
        AddingLocal,
        LinkFetchFailed
    }

    // interface to generate a link for this device
    suspend fun createLink(): Boolean {
        val shortLinkTask = Firebase.dynamicLinks.shortLinkAsync(ShortDynamicLink.Suffix.SHORT) {
            Log.d(TAG, "Creating link")
            link = Uri.parse("https://sharelink.example/users/${mLocalDevice.details.main.uid}/devices/${mLocalDevice.details.main.id}")
            domainUriPrefix = "https://links.sharelink.example/links"
            androidParameters("net.lanveria.headsupa") { }
            iosParameters("app.notifya") { appStoreId = "YOUR_APP_STORE_ID" }
        }
        try {
            val link = shortLinkTask.await()
            for (w in link.warnings) {
                Log.d(TAG, "DynamicLinkCreateWarning: ${w.message}")
            }
            if (link.shortLink != null) {
                Log.d(TAG, "Link created: ${link.shortLink} with last segment ${link.shortLink?.lastPathSegment}")
                // Only the last path segment is kept; getLinkFullUrl rebuilds the full URL from
                // it. It is saved at once so the link survives a restart.
                mLocalDevice.details.main.linkId = link.shortLink?.lastPathSegment.orEmpty()
                saveLocal()
                return true
            } else {
                Log.w(TAG, "Null link created");
            }
        } catch (e: Exception) {
            Log.w(TAG, "failed to create link: ${e.message}")
        }
        return false
    }

    suspend fun addRemote(shortCode: String): AddRemoteResult {
        val shortLink = Uri.parse("https://links.sharelink.example/links/$shortCode")
        Log.d(TAG, "Attempting to add remote using short link: $shortLink")
        try {
            val dynamicLinkData = Firebase.dynamicLinks.getDynamicLink(shortLink).await()
            val fullLink = dynamicLinkData.link
            if (fullLink != null) {
                Log.d(TAG, "Got full link $fullLink")
                return addRemote(fullLink)
            } else {
                Log.d(TAG, "Null link returned")
                return AddRemoteResult.InvalidCode
            }
        } catch (e: Exception) {
            Log.w(TAG, "failed to get link: ${e.message}")
            // Any failure of the lookup maps to LinkFetchFailed; a lookup that succeeds with no
            // link maps to InvalidCode.
            return AddRemoteResult.LinkFetchFailed
        }
    }

    fun addRemote(fullLink: Uri): AddRemoteResult {
        // parse intent link to get uid and device id
        val segments = fullLink.pathSegments
        var uid: String
        var deviceId: String
        // The link must have the path users/<uid>/devices/<deviceId>, the same shape createLink
        // builds; extra trailing segments are ignored.
        if(segments.size >= 4 && segments[0] == "users" && segments[2] == "devices") {
            uid = segments[1]
            deviceId = segments[3]
        } else {
            Log.e(TAG, "Decoded link not in the expected format")
            return AddRemoteResult.InvalidCode
        }

        // and do it
        return addRemote(uid, deviceId)
    }

    // try adding an id to the device db
    fun addRemote(uid: String, deviceId: String): AddRemoteResult {
        // this will complete straight away if things are in a ok state
        return when(devicesModel.add(
            deviceId, uid
        )) {
            CloudDevicesModel.AddResult.Success -> {
                // make sure it monitoring the remote device
                val ndev = devicesModel.device(deviceId)
                // The device was just added, so the null case is not expected here.
                ndev?.addRemoteListeners()
                Log.d(TAG, "Successfully added device with uid: $uid and device id: $deviceId")
                return AddRemoteResult.Success
            }
            CloudDevicesModel.AddResult.InvalidDeviceId -> {
                return AddRemoteResult.InvalidCode
            }
            CloudDevicesModel.AddResult.AddingLocal -> {
                return AddRemoteResult.AddingLocal
            }
            CloudDevicesModel.AddResult.DeviceExists -> {
                return AddRemoteResult.DeviceExists
            }
        }
    }

    // monitor the remote device
    fun updateRemoteMonitoring(deviceId: String, monitor: Boolean): CloudDevice? {
        for(remote in devicesModel.devices) {
            // Nothing changes and null is returned both for an unknown id and when monitoring
            // already has the requested value.
            if(remote.details.main.id == deviceId && remote.details.monitoringEnabled != monitor) {
                remote.details.monitoringEnabled = monitor

                // make sure we keep monitoring events for it
                if(monitor) {
                    remote.addRemoteListeners()
                } else {
                    remote.removeRemoteListeners()
                }

                // ensure we've got any monitoring flag set
                updateRemoteState()

                return remote
            }
        }
        return null
    }

    fun localDeviceDetails(): CloudDevice.FullDetails {
        return mLocalDevice.details
    }

    // summarise
    fun updateRemoteState() {
        // With two remotes, one monitoring with 2 events and one not with 3, the result is
        // monitoring true and 5 events.
        var monitoring: Boolean = false
        var events = 0
        for(re in devicesModel.devices) {
            if(re.details.monitoringEnabled) {
                monitoring = true
            }
            events += re.details.eventCount
        }
        anyRemoteMonitoring = monitoring
        totalRemoteEvents = events
    }

    fun clearRemoteEventCount(deviceId: String): CloudDevice? {
        // and just clear the events count
        for(re in devicesModel.devices) {
            // Returns null for an unknown id or a count that is already zero, so callers can skip
            // a refresh.
            if(re.details.main.id == deviceId && re.details.eventCount != 0) {
                re.details.eventCount = 0
                updateRemoteState()

                return re
            }
        }
        return null
    }

    fun removeRemoteDevice(deviceId: String): CloudDevice? {
        for(re in devicesModel.devices) {
            if(re.details.main.id == deviceId) {
                // kill the listener
                updateRemoteMonitoring(deviceId, false)

                // bai
                devicesModel.remove(deviceId)
                updateRemoteState()

                return re
            }
        }
        return null
    }
}
