package net.lanveria.headsupa

import kotlinx.serialization.Serializable

/**
 * Home Assistant discovery device: groups the entities of one phone.
 */
@Serializable
data class MqttConfigDevice(
    var identifiers: MutableList<String> = mutableListOf(),
    var name: String = "",
    var model: String = "",
)
