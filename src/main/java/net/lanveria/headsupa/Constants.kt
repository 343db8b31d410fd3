/*
 * Compile-time constants grouped into nested objects: database collection names built from a
 * shared prefix, signal strength levels in dB, SI time conversion factors, and app settings. Every
 * entry in SettingsDefault has a same-named key in SettingsKey, so a setting's default and its
 * storage key can be looked up by the same name.
 */
package net.lanveria.headsupa

class Constants {

    //////////////////////////////////////////////////
    // Db
    object Db {
        const val forcePremium = false
        /**
         * Prepended to each of the three collection names below, so changing it points devices,
         * events and users at differently named collections together.
         */
        const val testingPrefix = ""
        const val devices = "${testingPrefix}devices"
        const val events = "${testingPrefix}events"
        const val users = "${testingPrefix}users"
    }

    //////////////////////////////////////////////////
    // Signals
    object Signals {
        const val noiseFloor_dB = 0.5f
        const val typicalSoftAlarm_dB = 8.0f
        /**
         * Also the full scale of the strength gauges in EventCellView and RemoteAlertsPanel.
         */
        const val typicalHighAlarm_dB = 30.0f
    }

    //////////////////////////////////////////////////
    // ActivityResultRequestCode
    object ActivityResultRequestCode {

    }

    //////////////////////////////////////////////////
    // SI
    object SI {
        /**
         * Doubles, so dividing an integer count by them gives fractional seconds, e.g. 2500 ms /
         * ms_in_s = 2.5 s.
         */
        const val ms_in_s = 1000.0
        const val us_in_s = 1_000_000.0
        const val ns_in_s = 1_000_000_000.0
    }

    //////////////////////////////////////////////////
    // Configuration
    object Configuration {
        const val isTestVersion = false
    }

    //////////////////////////////////////////////////
    // IntentExtraKeys
    object IntentExtraKeys {
        /**
         * Intent extra key; sender and receiver must use this same string to exchange the
         * description.
         */
        const val description = "description"
    }

    //////////////////////////////////////////////////
    // NotificationNames
    object NotificationNames {
        const val audioInitError = "audioInitError"
    }

    //////////////////////////////////////////////////
    // SettingsDefault
    object SettingsDefault {
        // Noise Floor
        const val db_limit = 10.0f

        // Audio
        const val sample_rate_hz = 44100

        const val audio_source = 9

        const val calibrated_noise_floor = 0.0f

        // Battery
        const val run_in_background = true
        const val keep_screen_on = false

        // Sensors
        const val disable_when_moving = true

        // Alert
        const val alert_sound = "Default"
        const val play_alert_sound = true

        // Onboarding
        const val show_onboarding = true

        // MQTT
        const val mqtt_enabled = false
        const val mqtt_host = "homeassistant.local"
        /**
         * Held as a String like the other MQTT defaults, so it needs converting before numeric
         * use, e.g. "1883".toInt() gives 1883.
         */
        const val mqtt_port = "1883"
        const val mqtt_user = "mqttuser"
        const val mqtt_pass = ""
    }

    //////////////////////////////////////////////////
    // SettingsKey
    object SettingsKey {
        // Home Assistant
        const val mqtt_host = "mqtt_host"
        /**
         * Each key here matches the same-named default in SettingsDefault.
         */
        const val mqtt_port = "mqtt_port"
        const val mqtt_user = "mqtt_user"
        const val mqtt_pass = "mqtt_pass"
        const val mqtt_enabled = "mqtt_enabled"

        // Audio
        const val sample_rate_hz = "sample_rate_hz"
        const val audio_source = "audio_source"

        // Calibration
        const val calibrated_noise_floor = "calibrated_noise_floor"

        // Noise Floor
        const val db_limit = "db_limit"

        // Battery
        const val run_in_background = "run_in_background"
        const val keep_screen_on = "keep_screen_on"

        // Sensors
        const val disable_when_moving = "disable_when_moving"

        // Alert
        const val alert_sound = "alert_sound"
        const val play_alert_sound = "play_alert_sound"

        // Onboarding
        const val show_onboarding = "show_onboarding"
    }
}
