/*
 * Holds the discovery message for the armed switch and encodes it with toJson. Property names are
 * the JSON keys as written, with availability and device nested. Fields left at their defaults are
 * omitted by the default Json instance, and on failure the result is null.
 */
package net.lanveria.headsupa

import android.util.Log
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.json.JSONException

/**
 * Home Assistant discovery config of the armed switch. Returns null and logs if encoding fails.
 */
@Serializable
data class MqttSwitchConfig(
    var availability: MqttConfigAvailability = MqttConfigAvailability(),
    var command_topic: String = "",
    var device: MqttConfigDevice = MqttConfigDevice(),
    var device_class: String = "",
    var name: String = "",
    var payload_on: String = "",
    var payload_off: String = "",
    var state_topic: String = "",
    var unique_id: String = "",
) {
    fun toJson(): String? { var string: String? = null
        try { string = Json.encodeToString(serializer(), this) }
        catch (jse: JSONException) { Log.e("MqttSwitchConfig", "Unable convert to JSON. Object cannot be encoded: $jse") }
        catch (re: SerializationException) { Log.e("MqttSwitchConfig", "Unable to convert to JSON. Object cannot be serialized: $re") }
        return string
    }
}
