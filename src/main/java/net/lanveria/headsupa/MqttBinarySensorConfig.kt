/*
 * Holds the discovery message for the alert sensor and encodes it with toJson. Property names are
 * written as they stand, so the snake_case names become the JSON keys, and the availability and
 * device objects nest inside. The default Json instance leaves out properties still at their
 * defaults, so only fields that were set appear.
 */
package net.lanveria.headsupa

import android.util.Log
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.json.JSONException

/**
 * Home Assistant discovery config of the alert binary_sensor. Returns null and logs if encoding fails.
 */
@Serializable
data class MqttBinarySensorConfig(
    var availability: MqttConfigAvailability = MqttConfigAvailability(),
    var device: MqttConfigDevice = MqttConfigDevice(),
    var device_class: String = "",
    var name: String = "",
    var off_delay: String = "",
    var payload_on: String = "",
    var payload_off: String = "",
    var state_topic: String = "",
    var unique_id: String = "",
) {
    fun toJson(): String? { var string: String? = null
        try { string = Json.encodeToString(serializer(), this) }
        catch (jse: JSONException) { Log.e("MqttBinarySensorConfig", "Unable convert to JSON. Object cannot be encoded: $jse") }
        catch (re: SerializationException) { Log.e("MqttBinarySensorConfig", "Unable to convert to JSON. Object cannot be serialized: $re") }
        return string
    }
}
