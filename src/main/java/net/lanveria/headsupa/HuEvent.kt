/*
 * Represents one event: a timestamp, an EventType and a free-text value. It can be decoded from
 * JSON through kotlinx.serialization and written out as a field map. hasRequiredKeys lets callers
 * check a Firestore snapshot before reading it, fromJson turns a decode failure into null, and
 * toMap stores the type as its description string.
 */
package net.lanveria.headsupa

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.json.JSONException
import uk.co.welvavel.common.serialization.TimestampSerializer

@Serializable
data class HuEvent(
    @Serializable(with = TimestampSerializer::class)
    var date: com.google.firebase.Timestamp? = null,
    var type: EventType = EventType.Alert,
    var value: String = ""
) {

    companion object {
        private const val TAG = "HuEvent"

        /**
         * Only the presence of a key is checked, so a date stored as null still passes, and value
         * may be absent. A snapshot with no data returns false.
         */
        internal fun hasRequiredKeys(snapshot: DocumentSnapshot): Boolean {
            val fields = snapshot.data ?: return false
            if (!fields.containsKey("date") || !fields.containsKey("type")) { return false }
            return true
        }

        /**
         * Returns null when decoding throws either caught exception; any other exception
         * propagates to the caller.
         */
        fun fromJson(jsonData: String): HuEvent? {
            var outEntry: HuEvent? = null
            try {
                outEntry = Json.decodeFromString<HuEvent>(jsonData)
            } catch (e: JSONException) {
                Log.e(TAG, "Unable to parse. Malformed JSON: ${e}")
            } catch (e: SerializationException) {
                Log.e(TAG, "Unable to parse. Input cannot be deserialized: ${e}")
            }
            return outEntry
        }
    }

    enum class EventType(val description: String) {
        Alert("Alert"),
        Arm("Arm"),
        Disarm("Disarm"),
        DoorId("DoorId")
    }

    /**
     * The format string closes the parenthesis that the prefix opens, so date null, type Arm and
     * an empty value give HuEvent(date:null, type:Arm, value:).
     */
    override fun toString(): String {
        var value = "date:%s, type:%s, value:%s)"
        val dateString = (date?.toString()) ?: "null"
        value = String.format(Locale.ROOT, value, dateString, type, this.value)
        return "HuEvent(${value}"
    }

    fun toMap(): HashMap<String, Any?> {
        val eventData = HashMap<String, Any?>()
        eventData["date"] = this.date
        eventData["type"] = this.type.description
        eventData["value"] = this.value
        return eventData
    }
}
