package net.lanveria.headsupa

import kotlinx.serialization.Serializable

/**
 * Home Assistant discovery availability: the topic and the payloads for online and offline.
 */
@Serializable
data class MqttConfigAvailability(
    var topic: String = "",
    var payload_available: String = "",
    var payload_not_available: String = "",
)
