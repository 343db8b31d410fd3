/*
 * Keeps an in-memory list of events, newest first, mirrored as one JSON file per event in an
 * "events" subdirectory. Construction creates that directory and loads the existing files without
 * saving or notifying. The add overloads wrap a HuEvent as either local or from a CloudDevice,
 * prepend it, tell the single registered listener, then write its file. clearEvents deletes the
 * files and empties the list.
 */
package net.lanveria.headsupa

import android.util.Log
import java.io.File
import java.util.UUID
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.json.JSONException

class EventsModel(parentDir: File) {
    interface StateChangeListener {
        fun onEventAdded(event: Event, historic: Boolean);
    }

    @Serializable
    data class Event(
        var id: String = UUID.randomUUID().toString(),
        var local: Boolean = true,
        var detail: HuEvent = HuEvent(),
        var deviceName: String = "") {
        companion object {
            private const val TAG = "EventsModel.Event"

            /**
             * Returns null instead of throwing when the text is malformed or does not match Event,
             * so load simply skips such files.
             */
            fun fromJson(jsonData: String): Event? {
                var event: Event? = null
                try {
                    event = Json.decodeFromString<Event>(jsonData)
                } catch (e: JSONException) {
                    Log.e(TAG, "Unable to parse. Malformed JSON: ${e}")
                } catch (e: SerializationException) {
                    Log.e(TAG, "Unable to parse. Input cannot be deserialized: ${e}")
                }

                return event
            }
        }

        /**
         * Returns null on failure; saveEvent then logs and writes nothing.
         */
        fun toJson(): String? {
            var s: String? = null

            try {
                s = Json.encodeToString(Event.serializer(), this)
            } catch (e: JSONException) {
                Log.e(TAG, "Unable convert to JSON. Object cannot be encoded: ${e}")
            } catch (e: SerializationException) {
                Log.e(TAG, "Unable to convert to JSON. Object cannot be serialized: ${e}")
            }

            return s
        }
    }

    companion object {
        private const val TAG = "EventsModel"
    }

    private val localDir: File = File(parentDir, "events")
    private val events = ArrayList<Event>()
    private var mStateChangeListener: StateChangeListener? = null
    /**
     * Hands out the same list that add and clearEvents mutate, so callers see later changes.
     */
    public fun getEvents() : ArrayList<Event> {
        return events
    }

    /**
     * Properties and init blocks run in declaration order, so localDir and events already exist
     * when load adds to the list.
     */
    init {
        if (!localDir.exists())
                localDir.mkdirs()
        load()
    }

    fun registerStateChangeListener(listener: StateChangeListener) {
        mStateChangeListener = listener
    }

    /**
     * Only clears when given the registered listener, so a stale caller cannot remove a newer
     * registration.
     */
    fun deregisterStateChangeListener(listener: StateChangeListener) {
        if (listener == mStateChangeListener)
            mStateChangeListener = null
    }

    fun add(event: HuEvent) {
        val e: Event = Event()
        e.local = true
        e.deviceName = "Local"
        e.detail = event
        add(e, true, true, false)
    }

    fun add(device: CloudDevice, event: HuEvent, historic: Boolean) {
        val e: Event = Event()
        e.local = false
        if (device.details.main.model.contains("ESP32"))
            // For example, a model containing "ESP32" with id "a1b2c3" gives "ESP32-a1b2"; take(4)
            // also accepts shorter ids.
            e.deviceName = "ESP32-${device.details.main.id.take(4)}"
        else
            e.deviceName = device.details.main.model
        e.detail = event
        add(e, true, true, historic)
    }

    fun add(event: Event, save: Boolean, notify: Boolean, historic: Boolean) {
        // Inserting at index 0 keeps live additions newest first; load passes save and notify as
        // false to avoid rewriting files or announcing old events.
        events.add(0, event)
        if (notify)
            mStateChangeListener?.onEventAdded(event, historic)
        if (save)
            saveEvent(event)
    }

    private fun load() {
        // walk recurses and also yields directories, which the ".json" suffix check filters out.
        localDir.walk().forEach {
            it.let {
                if (it.name.endsWith(".json")) {
                    val event = Event.fromJson(it.readText())
                    if (event != null) {
                        Log.d(TAG, "Loaded event from file: ${event}")
                        add(event, false, false, true)
                    }
                }
            }
        }
        // Newest events first
        if (events.size > 1) {
            // Files are visited in filesystem order, so prepending alone does not give date order;
            // sorting by detail.date restores it.
            events.sortByDescending { it.detail.date }
        }
    }

    private fun saveEvent(event: Event) {
        // The file name comes from the id, so saving an event with the same id overwrites its
        // file.
        val file: File = File(localDir, "${event.id}.json")
        event.toJson()?.let {
            file.writeText(it)
        } ?: Log.e(TAG, "Unable to convert event to save to json: ${event}")
    }

    fun clearEvents() {
        localDir.walk().forEach {
            it.let {
                if (it.name.endsWith(".json")) {
                    if (it.delete())
                        Log.d(TAG, "Deleted event file: ${it.name}")
                    else
                        Log.w(TAG, "Failed to deleted event file: ${it.name}")
                }
            }
        }
        // The list is emptied even when some deletions fail, so those files come back on the next
        // load.
        events.clear()
    }
}
