/*
 * Holds the discovery message for the sensitivity number and encodes it with toJson. Property
 * names become the JSON keys as written, and fields left at their defaults are omitted by the
 * default Json instance. min, max and mode are strings, so they are written quoted.
 */
package net.lanveria.headsupa

import android.util.Log
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.json.JSONException

/**
 * Home Assistant discovery config of the sensitivity number. Returns null and logs if encoding fails.
 */
@Serializable
data class MqttNumberConfig(
    var availability: MqttConfigAvailability = MqttConfigAvailability(),
    var command_topic: String = "",
    var device: MqttConfigDevice = MqttConfigDevice(),
    var max: String = "",
    var min: String = "",
    var mode: String = "",
    var name: String = "",
    var state_topic: String = "",
    var unique_id: String = "",
    var unit_of_measurement: String = "",
) {
    fun toJson(): String? { var string: String? = null
        try { string = Json.encodeToString(serializer(), this) }
        catch (jse: JSONException) { Log.e("MqttNumberConfig", "Unable convert to JSON. Object cannot be encoded: $jse") }
        catch (re: SerializationException) { Log.e("MqttNumberConfig", "Unable to convert to JSON. Object cannot be serialized: $re") }
        return string
    }
}
