/*
 * Holds a device record and converts it to a Firestore-style map, to and from JSON text, and
 * through CBOR bytes for copying. Timestamps pass through TimestampSerializer when serialized but
 * stay Timestamp objects in the map. Enums enter the map as description strings, which equal their
 * names, so map and JSON values agree. Conversion failures are logged and returned as null, not
 * thrown.
 */
package net.lanveria.headsupa

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONException
import uk.co.welvavel.common.serialization.TimestampSerializer

@Serializable
data class CloudDeviceDetails(
    var id: String = "",
    var uid: String = "",
    @Serializable(with = TimestampSerializer::class) var created: Timestamp? = null,
    @Serializable(with = TimestampSerializer::class) var lastUpdated: Timestamp? = null,
    var model: String = "",
    var name: String = "",
    var state: State = State.Unknown,
    var batteryLevel_percent: Int = 0,
    var batteryState: BatteryState = BatteryState.Unknown,
    var linkId: String = "",
) {

    @ExperimentalSerializationApi
    fun deepCopy(): CloudDeviceDetails { return Cbor.decodeFromByteArray(serializer(), Cbor.encodeToByteArray(serializer(), this)) }

    /**
     * Keys mirror property names, so map and JSON share field names; null timestamps stay as null
     * entries rather than being omitted.
     */
    fun toMap(): HashMap<String, Any?> {
        val map: HashMap<String, Any?> = hashMapOf()
        map["id"] = id
        map["uid"] = uid
        map["created"] = created
        map["lastUpdated"] = lastUpdated
        map["model"] = model
        map["name"] = name
        map["state"] = state.description
        map["batteryLevel_percent"] = batteryLevel_percent
        map["batteryState"] = batteryState.description
        map["linkId"] = linkId
        return map
    }

    /**
     * Yields null instead of throwing when encoding fails.
     */
    fun toJson(): String? { var string: String? = null
        try { string = Json.encodeToString(this) }
        catch (jse: JSONException) { Log.e("CloudDeviceDetails", "Unable convert to JSON. Object cannot be encoded: $jse") }
        catch (re: SerializationException) { Log.e("CloudDeviceDetails", "Unable to convert to JSON. Object cannot be serialized: $re") }
        return string
    }

    enum class State(val description: String) {
        Armed("Armed"),
        Disarmed("Disarmed"),
        Unknown("Unknown");
    }

    enum class BatteryState(val description: String) {
        Charging("Charging"),
        Discharging("Discharging"),
        Unknown("Unknown");
    }

    companion object {
        /**
         * Fails when the snapshot has no data or lacks "created"; no other key is checked.
         */
        internal fun hasRequiredKeys(snapshot: DocumentSnapshot): Boolean {
            // First ensure we have a valid data backing it
            val data = snapshot.data ?: return false

            // Check the data backing - if the required key exists, then it is all good
            if (!data.containsKey("created")) { return false }
            return true
        }

        /**
         * Under default Json settings, absent fields take their declared defaults, while unknown
         * keys or unrecognised enum names throw SerializationException, which is logged and yields
         * null.
         */
        fun fromJson(jsonData: String): CloudDeviceDetails? {
            var data: CloudDeviceDetails? = null
            try { data = Json.decodeFromString<CloudDeviceDetails>(jsonData) }
            catch (jse: JSONException) { Log.e("CloudDeviceDetails", "Unable to parse. Malformed JSON: $jse") }
            catch (re: SerializationException) { Log.e("CloudDeviceDetails", "Unable to parse. Input cannot be deserialized: $re") }
            return data
        }
    }
}
