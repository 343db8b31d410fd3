/*
 * Keeps the list of remote devices and its file in step: add and remove change the list and
 * rewrite the file at once, while load merges the file into the list by device id. This model is
 * registered as change listener on each device it holds. It passes device updates to
 * onDeviceUpdated and remote events into the shared EventsModel, and finalise detaches every
 * device.
 */
package net.lanveria.headsupa

import android.util.Log
import java.io.File

// The remote devices this device monitors, kept one JSON line each in remotes.json.
class CloudDevicesModel(
    localDir: File,
    private val localId: String,
    private val eventsModel: EventsModel,
) : CloudDevice.RemoteChangeListener {

    companion object {
        private const val TAG = "CloudDevicesModel"
    }

    enum class AddResult {
        Success,
        InvalidDeviceId,
        AddingLocal,
        DeviceExists
    }

    private val file = File(localDir, "remotes.json")

    val devices = ArrayList<CloudDevice>()

    // told whenever a remote device's details change in the cloud
    var onDeviceUpdated: ((CloudDevice) -> Unit)? = null

    fun device(id: String): CloudDevice? {
        return devices.firstOrNull { it.details.main.id == id }
    }

    /**
     * Checks run in order: a blank id, this device's own id, then an id already held; only a new
     * id is created, registered and saved.
     */
    fun add(deviceId: String, uid: String): AddResult {
        if (deviceId.isBlank()) {
            return AddResult.InvalidDeviceId
        }
        if (deviceId == localId) {
            return AddResult.AddingLocal
        }
        if (device(deviceId) != null) {
            return AddResult.DeviceExists
        }
        val device = CloudDevice()
        device.details.main.id = deviceId
        device.details.main.uid = uid
        device.registerRemoteChangeListener(this)
        devices.add(device)
        save()
        return AddResult.Success
    }

    fun remove(id: String) {
        device(id)?.let {
            it.removeRemoteListeners()
            it.deregisterRemoteChangeListener(this)
            devices.remove(it)
            save()
        }
    }

    /**
     * Rewrites the whole file; a device whose details fail to encode is left out, and an empty
     * list leaves an empty file.
     */
    fun save() {
        val lines = devices.mapNotNull { it.details.toJson() }
        file.writeText(lines.joinToString("\n"))
    }

    /**
     * Blank lines, unreadable lines and ids already held are skipped, so loading twice adds
     * nothing; it registers for change callbacks but starts no cloud listeners.
     */
    fun load() {
        if (!file.exists()) {
            return
        }
        for (line in file.readLines()) {
            if (line.isBlank()) continue
            val details = CloudDevice.FullDetails.fromJson(line)
            if (details == null) {
                Log.e(TAG, "Unable to load remote device from $line")
                continue
            }
            if (device(details.main.id) == null) {
                val device = CloudDevice()
                device.details = details
                device.registerRemoteChangeListener(this)
                devices.add(device)
            }
        }
        Log.d(TAG, "Loaded ${devices.size} remote devices")
    }

    // drop every listener
    fun finalise() {
        for (device in devices) {
            device.removeRemoteListeners()
            device.deregisterRemoteChangeListener(this)
        }
    }

    override fun onDeviceUpdated(device: CloudDevice) {
        onDeviceUpdated?.invoke(device)
    }

    /**
     * Remote events go into the shared log, tagged with their device.
     */
    override fun onEvent(device: CloudDevice, event: HuEvent, historic: Boolean) {
        eventsModel.add(device, event, historic)
    }
}
