/*
 * Keeps one device record in step between the app and Firestore at users/{uid}/devices/{id}, with
 * the device's events stored in an events subcollection below it. Local state lives in details:
 * updateToCloud pushes its main part up, and the device listener overwrites that part with the
 * remote copy. The counters and lastKnownEvent are kept in this class and go to and from JSON
 * through FullDetails. addEvent writes new event documents, and the event listener reports newly
 * added ones to the single registered RemoteChangeListener. Every cloud call needs details.main.id
 * and uid set first, and listeners are attached by addRemoteListeners and detached by
 * removeRemoteListeners.
 */
package net.lanveria.headsupa

import android.util.Log

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import org.json.JSONException

import uk.co.welvavel.common.serialization.TimestampSerializer

class CloudDevice {

    companion object {
        private const val TAG = "CloudDevice"
    }

    /**
     * Bundles the cloud-backed device details with local counters. The Timestamp field needs
     * TimestampSerializer because kotlinx.serialization has no built-in serializer for the
     * Firebase Timestamp type.
     */
    @Serializable
    data class FullDetails(
        var main: CloudDeviceDetails = CloudDeviceDetails(),
        var monitoringEnabled: Boolean = true,
        var eventCount: Int = 0,
        @Serializable(with = TimestampSerializer::class) var lastKnownEvent: Timestamp? = null,
        var lastEventStrength_dB: Int = 0
        ) {

        companion object {
            private const val TAG = "FullDetails"

            // Deserialise from JSON
            fun fromJson(jsonData: String): FullDetails? {
                // This stays null unless decoding succeeds, so input that throws either caught
                // exception gives null, while any other exception type still propagates to the
                // caller.
                var details: FullDetails? = null

                try {
                    // Constructor defaults let the JSON leave out any field, but with the default
                    // Json configuration an unknown key makes decoding throw
                    // SerializationException.
                    details = Json.decodeFromString<FullDetails>(jsonData)

                } catch (e: JSONException) {
                    Log.e(TAG, "Unable to parse. Malformed JSON: ${e}")

                } catch (e: SerializationException) {
                    Log.e(TAG, "Unable to parse. Input cannot be deserialized: ${e}")
                }

                return details
            }

        }

        // Serialise to JSON
        fun toJson(): String? {
            // This stays null when encoding throws one of the caught exceptions, so callers must
            // handle a null result.
            var jsonData: String? = null

            try {
                jsonData = Json.encodeToString(this)

            } catch (e: JSONException) {
                Log.e(TAG, "Unable convert to JSON. Object cannot be encoded: ${e}")

            } catch (e: SerializationException) {
                Log.e(TAG, "Unable to convert to JSON. Object cannot be serialized: ${e}")
            }

            return jsonData
        }

    }

    // Access to Firestore
    val db = Firebase.firestore

    // Public structure with all the details
    var details = FullDetails()

    // Convenience copy to keep track of the last update to info on cloud
    var lastUploadedDetails = CloudDeviceDetails()

    // Listeners
    private var deviceListener: ListenerRegistration? = null
    /**
     * Each registration is null while not listening, and the add helpers use that to avoid
     * attaching a second listener.
     */
    private var eventListener: ListenerRegistration? = null

    /**
     * This is set to true whenever the event listener is added and cleared after each server
     * snapshot is handled, and its value is passed to onEvent as the historic flag.
     */
    private var firstEventSnapshot = true

    // Listener for changes to remote device and/or events
    interface RemoteChangeListener {
        fun onDeviceUpdated(device: CloudDevice)
        // historic is true for events delivered in the first snapshot after the listener was added
        fun onEvent(device: CloudDevice, event: HuEvent, historic: Boolean)
    }
    /**
     * Only one listener is held at a time, so registering another one replaces it.
     */
    private var mRemoteChangeListener: RemoteChangeListener? = null

    /**
     * Pushes details.main to the device document only when something notable has changed since the
     * last confirmed upload. It creates the document on the first write and updates it afterwards.
     */
    fun updateToCloud() {

        if(details.main.id.isBlank() || details.main.uid.isBlank()) {
            Log.e(TAG, "Trying to update cloud device with empty id/uid|: $details")
            return
        }

        // The comparison is against the last successful upload, not the last attempt. With 80 last
        // uploaded, a reading of 72 (difference 8) with unchanged state, batteryState and linkId
        // is skipped, while 69 (difference 11) is sent. Because lastUploadedDetails only changes
        // in the success callbacks, a second call made before the first write completes still
        // compares against the older copy.
        if((Math.abs(lastUploadedDetails.batteryLevel_percent-details.main.batteryLevel_percent) < 10) &&
            (details.main.batteryState == lastUploadedDetails.batteryState) &&
            (details.main.state == lastUploadedDetails.state) &&
            (details.main.linkId == lastUploadedDetails.linkId))
        {
            // No large change, just skip it
            // Battery changes under 10% alone don't trigger an upload
            Log.d(TAG, "No change to local device, so skipping update")
            return
        }

        val updateMap = details.main.toMap()

        // Let the server set the "last updated" timestamp
        updateMap["lastUpdated"] = FieldValue.serverTimestamp()

        // A null created marks a device that has never been written, so set() writes the whole
        // document. Otherwise update() changes only the listed fields, and Firestore fails an
        // update on a document that does not exist.
        if(updateMap["created"] == null) {
            // Set the server creation timestamp when the "created" field in updateMap is null
            updateMap["created"] = FieldValue.serverTimestamp()

            // Doesn't exist so create
            db.collection("users").document(details.main.uid)
                .collection("devices").document(details.main.id)
                .set(updateMap)
                .addOnSuccessListener {
                    Log.d(TAG, "Device details created for ID: ${details.main.id}")
                    // Gives created a non-null client-side time so that later calls take the
                    // update branch. The server's creation time only arrives when the device
                    // listener delivers the document.
                    details.main.created = Timestamp.now()
                    // A deep copy keeps later edits to details.main from changing the baseline
                    // used by the skip check.
                    lastUploadedDetails = details.main.deepCopy()
                }
                .addOnFailureListener { e ->
                    Log.w(TAG, "Error creating device details for id ${details.main.id}", e)
                }

        } else {
            // Field has a timestamp so doesn't need to be updated
            updateMap.remove("created")

            // With created removed, an update never overwrites the server-set creation time.
            db.collection("users").document(details.main.uid)
                .collection("devices").document(details.main.id)
                .update(updateMap)
                .addOnSuccessListener {
                    Log.d(TAG, "Device details updated for ID: ${details.main.id}")
                    lastUploadedDetails = details.main.deepCopy()
                }
                .addOnFailureListener { e ->
                    Log.w(TAG, "Error updating device details for id ${details.main.id}", e)
                }
        }
    }

    /**
     * Writes a new event document with a generated id and a server-set date. For Alert events it
     * updates the local counter and strength at once, without waiting for the write to finish.
     */
    fun addEvent(event: HuEvent) {
        if(details.main.id.isBlank() || details.main.uid.isBlank()) {
            Log.e(TAG, "Trying to update cloud device with empty id/uid|: $details")
            return
        }

        val eventRef = db.collection("users").document(details.main.uid)
                        .collection("devices").document(details.main.id)
                        .collection("events").document()

        val eventMap = event.toMap()
        eventMap["date"] = FieldValue.serverTimestamp()

        eventRef.set(eventMap)
            .addOnSuccessListener {
                Log.d(TAG, "Event of type ${event.type} added with id ${eventRef.id}")
            }
            .addOnFailureListener { e ->
                Log.w(TAG, "Error creating event of type ${event.type}", e)
            }

        // The value string is stored as lastEventStrength_dB, and non-numeric text gives 0.
        if (event.type == HuEvent.EventType.Alert) {
            this.details.eventCount++
            this.details.lastEventStrength_dB = event.value.toIntOrNull() ?: 0
        }
    }

    /**
     * Calling this again while listening adds nothing, because each helper returns early when its
     * registration is already held.
     */
    fun addRemoteListeners() {
        addDeviceListener()
        addEventListener()
    }

    /**
     * Clearing the registrations lets a later addRemoteListeners attach fresh listeners, which
     * also restarts the event window at the new current time.
     */
    fun removeRemoteListeners() {
        Log.d(TAG, "Removing device listeners for device $details")

        deviceListener?.remove()
        deviceListener = null

        eventListener?.remove()
        eventListener = null
    }

    private fun addDeviceListener() {
        if(details.main.id.isBlank() || details.main.uid.isBlank()) {
            Log.e(TAG, "Trying to add device listener for device with empty id/uid|: $details")
            return
        }

        if(deviceListener != null) return
        // Already listening

        Log.d(TAG, "Adding device listener for device $details")

        val docRef = db.collection("users").document(details.main.uid)
                        .collection("devices").document(details.main.id)

        // The callback fires once with the current document and again on each change, including
        // local writes that are still pending.
        deviceListener = docRef.addSnapshotListener { snapshot, e ->
            Log.d(TAG, "Remote device listener fired")

            if (e != null) {
                Log.w(TAG, "Listen failed.", e)
                return@addSnapshotListener
            }

            if (snapshot == null) {
                Log.d(TAG, "null snapshot")
                return@addSnapshotListener
            }

            // These labels are used only in the log output.
            val source = if (snapshot.metadata.hasPendingWrites()) "Local:" else "Server:"
            val cache = if (snapshot.metadata.isFromCache) "Cached" else "Fresh"

            if (snapshot.exists()) {
                Log.d(TAG, source+cache + " data: " + snapshot.data)

                val newMain = snapshot.toObject(CloudDeviceDetails::class.java)

                // Both the required-key check and the object mapping must succeed before the
                // remote copy replaces details.main.
                if(CloudDeviceDetails.hasRequiredKeys(snapshot) && (newMain != null)) {
                    // But still have to overwrite ids with locals in case they changed
                    val localId = details.main.id
                    val localUid = details.main.uid
                    //TODO: sanity check the ids are still correct!

                    details.main = newMain

                    // The values that built the document path are written back, so later writes
                    // and listeners stay aimed at the same document.
                    details.main.id = localId
                    details.main.uid = localUid

                    Log.d(TAG, "Parsed details OK:" + details)

                    if (mRemoteChangeListener != null) {
                        mRemoteChangeListener!!.onDeviceUpdated(this)
                    }
                } else {
                    // Associated device may still not be ready to go. Ignore update
                    if(snapshot.data!!["created"] == null) {
                        // A document without created is treated as not yet fully written, so the
                        // update is dropped without an error.
                        Log.d(TAG, "Details created field is null. Ignoring")
                    } else {
                        Log.e(TAG, "unable to decode user details")
                    }
                }

            } else {
                Log.d(TAG, source+cache + " data: null (means there is no document ")
            }
        }
    }

    /**
     * Listens for event documents dated after the moment of registration and forwards each newly
     * added one from a server snapshot to the registered listener.
     */
    private fun addEventListener() {
        if(details.main.id.isBlank() || details.main.uid.isBlank()) {
            Log.e(TAG, "Trying to add event listener for device with empty id/uid|: $details")
            return
        }

        // Get all events from this point forward
        if(eventListener != null) return
        // Already listening

        // The first snapshot after (re)adding the listener is reported as historic
        firstEventSnapshot = true

        // Only events whose server-set date is later than this client-side time are delivered, so
        // earlier events are not replayed. A clock difference between device and server can shift
        // this cut-off.
        val minTimestamp = Timestamp.now()

        Log.d(TAG, "Adding event listener for device $details with minTimestamp ${minTimestamp.toDate()}")

        val eventRef = db.collection("users").document(details.main.uid)
                        .collection("devices").document(details.main.id)
                        .collection("events")

        val query = eventRef
                            .whereGreaterThan("date", minTimestamp)

        eventListener = query.addSnapshotListener { snapshot, e ->
            if (e != null) {
                Log.w(TAG, "Listen failed.", e)
                return@addSnapshotListener
            }

            if (snapshot == null) {
                Log.d(TAG, "null query")
                return@addSnapshotListener
            }

            val source = if (snapshot.metadata.hasPendingWrites()) "Local:" else "Server:"
            val cache = if (snapshot.metadata.isFromCache) "Cached" else "Fresh"

            Log.d(TAG, "Remote event listener fired with size: ${snapshot.size()}, ${source}, ${cache}")

            // Ignore snapshots from the local cache
            if (snapshot.getMetadata().isFromCache) {
                // Cache snapshots return before firstEventSnapshot is cleared, so historic stays
                // true until the first server snapshot has been processed.
                return@addSnapshotListener
            }

            // In the first server snapshot every matching document arrives as ADDED, and later
            // snapshots carry only the differences.
            for (dc in snapshot.getDocumentChanges()) {
                var newEvent: Boolean = false
                when (dc.getType()) {
                    DocumentChange.Type.ADDED ->  { Log.d(TAG, "New: ${dc.document.data}");  newEvent = true}
                    DocumentChange.Type.MODIFIED -> Log.d(TAG, "Modified: ${dc.document.data}")
                    DocumentChange.Type.REMOVED -> Log.d(TAG, "Removed: ${dc.document.data}")
                }

                if(newEvent == true) {
                    val newEvent = dc.document.toObject(HuEvent::class.java) // might contain garbage!
                    // The mapped object is used only when the document has the required keys.
                    if(HuEvent.hasRequiredKeys(dc.document)) {
                        Log.d(TAG, "Remote event: ${newEvent}, historic=${firstEventSnapshot}")

                        // Keep track of the latest event date seen
                        val lastKnownEvent = details.lastKnownEvent ?: Timestamp(0, 0)
                        // A missing date counts as Timestamp(0,0), so it never moves
                        // lastKnownEvent forward. With lastKnownEvent at 10:00, an event dated
                        // 10:05 replaces it, while one dated 09:55 leaves it unchanged.
                        val eventTime = newEvent.date ?: Timestamp(0,0)
                        if(eventTime > lastKnownEvent)
                            details.lastKnownEvent = eventTime

                        // Every added remote event is counted whatever its type, whereas addEvent
                        // counts only Alert events.
                        details.eventCount++
                        details.lastEventStrength_dB = newEvent.value.toIntOrNull() ?: 0

                        if(mRemoteChangeListener != null) {
                            mRemoteChangeListener!!.onEvent(this, newEvent, firstEventSnapshot)
                        }

                    } else {
                        Log.e(TAG, "Remote event missing keys: ${dc.document.data}")
                    }
                }

                // Ignore modified and removed events
            }

            // The flag is cleared after every server snapshot, even one that held no changes.
            firstEventSnapshot = false
        }
    }

    fun registerRemoteChangeListener(listener: RemoteChangeListener) {
        mRemoteChangeListener = listener
    }

    fun deregisterRemoteChangeListener(listener: RemoteChangeListener) {
        // Only the current listener can remove itself, and passing any other listener leaves the
        // registration unchanged.
        if(listener == mRemoteChangeListener) {
            mRemoteChangeListener = null
        }
    }

}
