/*
 * Connects to an MQTT broker and presents the device to Home Assistant through MQTT discovery as
 * three entities: a motion binary sensor for alerts, a 0–100 sensitivity number and an armed
 * switch. The sensitivity and armed entities relay commands back through the listener.
 * updateFromSettings reads preferences and, on any change, disconnects and calls
 * configureAndConnect, which builds the connection options and calls connect. When the connection
 * succeeds, connectComplete publishes discovery configs, then marks the device online and replays
 * values queued while offline. Failures go through disconnect or scheduleReconnect, which retries
 * every 10 seconds. finalise must be the last call, since it stops retries and cancels the
 * coroutine scope.
 */
package net.lanveria.headsupa

import android.content.Context
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.util.Log
import androidx.preference.PreferenceManager
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.eclipse.paho.mqttv5.client.IMqttToken
import org.eclipse.paho.mqttv5.client.MqttCallback
import org.eclipse.paho.mqttv5.client.MqttClient
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence
import org.eclipse.paho.mqttv5.common.MqttException
import org.eclipse.paho.mqttv5.common.MqttMessage
import org.eclipse.paho.mqttv5.common.packet.MqttProperties
import uk.co.welvavel.common.Utils

/**
 * Acts as its own coroutine scope, so every launch below is a child of job and is cancelled when
 * finalise cancels the scope.
 */
class MqttManager (private val context: Context, internal val listener: OnStateChangeListener) : CoroutineScope {

    // MQTT conf
    private var job: CompletableJob = Job()
    /**
     * Launched work runs on the IO dispatcher, so delays and blocking publishes stay off the
     * caller's thread.
     */
    override val coroutineContext: CoroutineContext get() = Dispatchers.IO + job

    private var persistence = MemoryPersistence()
    private val connOpts = MqttConnectionOptions()

    private val fullDeviceId: String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    /**
     * The shortened id is built into every topic and unique_id; take returns the whole string when
     * the id has fewer than six characters.
     */
    private val deviceId: String = fullDeviceId.take(6)
    private var pid: Int = Process.myPid()
    /**
     * The id changes with every process start; clean start is set in the options, so no session
     * carries over between ids.
     */
    private val clientId: String = pid.toString()
    private val notifyaName = "Notifya_$deviceId"
    private val notifyaUserName = "Notifya $deviceId"

    /**
     * These config objects are reused and overwritten on every connection; the entity configs keep
     * references to availability and device.
     */
    private var availability: MqttConfigAvailability = MqttConfigAvailability()
    private var device: MqttConfigDevice = MqttConfigDevice()
    internal var sensorConf: MqttBinarySensorConfig = MqttBinarySensorConfig()
    internal var numberConf: MqttNumberConfig = MqttNumberConfig()
    internal var switchConf: MqttSwitchConfig = MqttSwitchConfig()

    var mqtt_enabled = false
    /**
     * Starts as "x", which differs from the preference default, so the first updateFromSettings
     * call finds a change and connects unless the stored host is literally "x".
     */
    var mqtt_host = "x"
    var mqtt_port: String = ""
    var mqtt_user: String = ""
    var mqtt_pass: String = ""

    /**
     * Set only by finalise; once true, connect and scheduleReconnect do nothing.
     */
    private var finalising = false
    /**
     * True from the start of a connect attempt until connectComplete, disconnected or a thrown
     * connect resets it, so overlapping attempts are refused.
     */
    private var connectInProgress = false
    /**
     * Non-null while a retry timer is pending, so at most one timer is armed through
     * scheduleReconnect.
     */
    private var reconnectJob: Job? = null

    /**
     * Becomes true only after the options accepted a server URI; connect refuses to run before
     * that.
     */
    private var gotConfig = false

    /**
     * Values requested while offline; connectComplete replays each non-null one, and only the
     * latest request of each kind is kept.
     */
    internal var pendingAlert: Boolean? = null
    internal var pendingSensitivity: Int? = null
    internal var pendingArmed: Boolean? = null

    internal lateinit var mqtt: MqttClient

    companion object {
        private const val TAG = "MQTT"
    }

    interface OnStateChangeListener {
        fun connectionStateChanged(connected: Boolean)
        fun sensitivityChanged(sensitivity_percent: Int)
        fun armStateChanged(armed: Boolean)
    }

    /**
     * Rebuilds every connection option from the current settings fields, so it must run again
     * after any setting changes.
     */
    private fun configureAndConnect() {

        availability.topic = "notifya/" + notifyaName + "/availability"
        availability.payload_available = "online"
        availability.payload_not_available = "offline"

        device.identifiers.clear()
        device.identifiers.add(deviceId)
        device.name = Build.MODEL
        device.model = Build.MANUFACTURER

        connOpts.userName = mqtt_user
        connOpts.password = mqtt_pass.toByteArray()
        val payload = availability.payload_not_available.toByteArray()
        // The will is a retained QoS 1 "offline" that the broker publishes if the link drops
        // without a clean disconnect, so Home Assistant marks the entities unavailable.
        val willMessage = MqttMessage(payload, 1, true, MqttProperties())
        connOpts.setWill(availability.topic, willMessage)
        connOpts.setCleanStart(true)
        connOpts.setConnectionTimeout(10)
        try {
            // The URIs set here take the place of the fixed URI given to the MqttClient
            // constructor. If the host or port form an address the options reject, the method
            // returns with no connect attempt and no retry.
            connOpts.setServerURIs(arrayOf("tcp://" + mqtt_host + ":" + mqtt_port))
        } catch (e: Exception) {
            Log.d(TAG, "Invalid broker address $mqtt_host:$mqtt_port")
            return
        }
        // Retries instead go through scheduleReconnect, which observes mqtt_enabled and
        // finalising.
        connOpts.setAutomaticReconnect(false) // we'll handle this ourselves

        gotConfig = true
        connect()
    }

    /**
     * MqttClient.connect blocks until the broker answers or the attempt fails; success is handled
     * in the connectComplete callback.
     */
    private fun connect() {

        if (finalising) {
            return
        }

        if (!mqtt_enabled || !gotConfig) {
            scheduleReconnect()
            return
        }

        // An already connected or pending client only arms the timer, and the timer skips
        // configureAndConnect while the client is connected.
        if (mqtt.isConnected || connectInProgress) {
            scheduleReconnect()
            return
        }

        Log.d(TAG, "Connecting to MQTT broker...")
        connectInProgress = true

        try {
            mqtt.connect(connOpts)
        } catch (e: MqttException) {
            Log.d(TAG, "Connect immediate fail")
            e.printStackTrace()
            connectInProgress = false
            scheduleReconnect()
        }
    }

    /**
     * Runs on each connectComplete, so discovery configs and command subscriptions are restored
     * after every reconnect.
     */
    private fun registerEntities() {
        registerNotifyaBinarySensor()
        registerNotifyaNumber()
        registerSwitch()
    }

    /**
     * Discovery config is published with QoS 2 and retained, so Home Assistant finds it again
     * after its own restart; off_delay makes Home Assistant drop the sensor back to off after five
     * seconds.
     */
    private fun registerNotifyaBinarySensor() {
        val prefix = "homeassistant/binary_sensor/$notifyaName"

        sensorConf.availability = availability
        sensorConf.device = device
        sensorConf.device_class = "motion"
        sensorConf.name = "$notifyaUserName Alert"
        sensorConf.off_delay = "5"
        sensorConf.payload_on = "ON"
        sensorConf.payload_off = "OFF"
        sensorConf.state_topic = "$prefix/state"
        sensorConf.unique_id = notifyaName

        // A null from toJson publishes an empty retained payload, which under MQTT clears any
        // retained message on the config topic.
        val publish = sensorConf.toJson() ?: ""
        val payload = publish.toByteArray()
        val message = MqttMessage(payload, 2, true, MqttProperties())

        try {
            val topic = "$prefix/config"
            mqtt.publish(topic, message)
        } catch (e: MqttException) {
            Log.d(TAG, "Send binary config fail")
            e.printStackTrace()
            disconnect()
        }
    }

    /**
     * Describes a slider from 0 to 100 percent; the command topic is subscribed so slider moves
     * reach messageArrived.
     */
    private fun registerNotifyaNumber() {

        val prefix = "homeassistant/number/$notifyaName"

        numberConf.availability = availability
        numberConf.command_topic = "$prefix/command"
        numberConf.device = device
        numberConf.max = "100"
        numberConf.min = "0"
        numberConf.mode = "slider"
        numberConf.name = "$notifyaUserName Sensitivity"
        numberConf.state_topic = "$prefix/state"
        numberConf.unique_id = notifyaName
        numberConf.unit_of_measurement = "percent"

        val numberString = numberConf.toJson() ?: ""

        try {
            val message = MqttMessage(numberString.toByteArray(), 2, true, MqttProperties())
            val topic = "$prefix/config"
            mqtt.publish(topic, message)
        } catch (e: MqttException) {
            Log.d(TAG, "Send number config fail")
            e.printStackTrace()
            disconnect()
        }

        // subscribe to number command
        try {
            mqtt.subscribe(arrayOf(numberConf.command_topic), intArrayOf(2))

        } catch (e: MqttException) {
            Log.d(TAG, "Number subscribe fail")
            e.printStackTrace()
            disconnect()
        }
    }

    /**
     * Same pattern as the number: publish the retained config, then subscribe to the command topic
     * for switch changes from Home Assistant.
     */
    private fun registerSwitch() {

        val prefix = "homeassistant/switch/$notifyaName"

        switchConf.availability = availability
        switchConf.command_topic = "$prefix/command"
        switchConf.device = device
        switchConf.device_class = "switch"
        switchConf.name = "$notifyaUserName Armed"
        switchConf.payload_on = "ON"
        switchConf.payload_off = "OFF"
        switchConf.state_topic = "$prefix/state"
        switchConf.unique_id = notifyaName

        val switchString = switchConf.toJson() ?: ""

        try {
            val message = MqttMessage(switchString.toByteArray(), 2, true, MqttProperties())
            val topic = "$prefix/config"
            mqtt.publish(topic, message)
        } catch (e: MqttException) {
            Log.d(TAG, "Send switch fail")
            e.printStackTrace()
            disconnect()
        }

        // subscribe to switch command
        try {
            mqtt.subscribe(arrayOf(switchConf.command_topic), intArrayOf(2))

        } catch (e: MqttException) {
            Log.d(TAG, "Switch subscribe fail")
            e.printStackTrace()
            disconnect()
        }
    }

    /**
     * When offline, the value is queued and published by connectComplete. Online, it is passed
     * through Utils.boundI with limits 0 and 100 and published retained on the state topic. The
     * queue is cleared after the attempt, whether or not the publish succeeded.
     */
    fun setSensitivity(value: Int) {
        if (!mqtt.isConnected) {
            pendingSensitivity = value
            return
        }

        launch {
            val bounded = Utils.boundI(value, 0, 100)

            try {
                val message = MqttMessage(bounded.toString().toByteArray(), 1, true, MqttProperties())
                mqtt.publish(numberConf.state_topic, message)
            } catch (e: MqttException) {
                Log.d(TAG, "Set sensitivity fail")
                e.printStackTrace()
                disconnect()
            }

            pendingSensitivity = null
        }
    }

    /**
     * Publishes ON without retain, so a subscriber joining later never sees a stale alert. A child
     * coroutine publishes OFF two seconds later, and only if still connected. pendingAlert is
     * cleared right after the ON attempt, without waiting for the OFF.
     */
    fun triggerAlert() {
        if (!mqtt.isConnected) {
            pendingAlert = true
            return
        }

        launch {
            try {
                val message = MqttMessage(sensorConf.payload_on.toByteArray(), 1, false, MqttProperties())
                mqtt.publish(sensorConf.state_topic, message)
            } catch (e: MqttException) {
                Log.d(TAG, "Set alert fail")
                e.printStackTrace()
                disconnect()
            }

            launch {
                delay(2_000)
                if (mqtt.isConnected) {
                    try {
                        val message = MqttMessage(sensorConf.payload_off.toByteArray(), 1, false, MqttProperties())
                        mqtt.publish(sensorConf.state_topic, message)
                    } catch (e: MqttException) {
                        Log.d(TAG, "Clear alert fail")
                        e.printStackTrace()
                        disconnect()
                    }
                }
            }

            pendingAlert = null
        }
    }

    /**
     * Publishes synchronously rather than in a coroutine, so disconnect and finalise can send
     * "offline" before the link is closed; calls made while disconnected are dropped.
     */
    internal fun setAvailability(available: Boolean) {
        if (!mqtt.isConnected) {
            return
        }

        val status = if (available) availability.payload_available else availability.payload_not_available

        try {
            val message = MqttMessage(status.toByteArray(), 1, true, MqttProperties())
            mqtt.publish(availability.topic, message)
        } catch (e: MqttException) {
            Log.d(TAG, "Set availability fail")
            e.printStackTrace()
            disconnect()
        }
    }

    /**
     * Queued like setSensitivity when offline; online it publishes the retained ON or OFF payload
     * to the switch state topic.
     */
    fun setArmed(value: Boolean) {
        if (!mqtt.isConnected) {
            pendingArmed = value
            return
        }

        launch {
            val status = if (value) switchConf.payload_on else switchConf.payload_off

            try {
                val message = MqttMessage(status.toByteArray(), 1, true, MqttProperties())
                mqtt.publish(switchConf.state_topic, message)
            } catch (e: MqttException) {
                Log.d(TAG, "Set availability fail")
                e.printStackTrace()
                disconnect()
            }

            pendingArmed = null
        }
    }

    /**
     * The broker sends the will only on an unclean drop, so "offline" is published by hand first.
     * The 500 ms wait gives that message time to leave before the disconnect. Clearing
     * reconnectJob lets scheduleReconnect arm a fresh timer. With immediateReconnect, the options
     * are rebuilt from current settings right away.
     */
    private fun disconnect(immediateReconnect: Boolean = false) {

        if (mqtt.isConnected) {
            Log.d(TAG, "Disconnecting....")
            setAvailability(false)
        }

        launch {
            if (mqtt.isConnected) {
                delay(500)
            }

            reconnectJob = null

            if (mqtt.isConnected) {
                try {
                    mqtt.disconnect()
                } catch (e: MqttException) {
                    Log.d(TAG, "Disconnect fail")
                    e.printStackTrace()
                }
            }

            if (immediateReconnect) {
                configureAndConnect()
            }
        }
    }

    /**
     * For example, with the broker down, connect throws, this arms a timer, and after 10 s
     * configureAndConnect tries again. Repeating this gives one attempt every 10 seconds until the
     * connection succeeds or MQTT is disabled.
     */
    private fun scheduleReconnect() {
        if (!mqtt_enabled) {
            return
        }
        if (reconnectJob != null) {
            return
        }
        if (finalising) {
            return
        }

        reconnectJob = launch {
            delay(10 * 1000)
            // Cleared before reconnecting, so a failure inside configureAndConnect can arm the
            // next timer.
            reconnectJob = null
            if (!mqtt.isConnected) {
                configureAndConnect()
            }
        }
    }

    /**
     * Changing any one of the five settings forces a full disconnect and reconnect; unchanged
     * settings leave a live connection alone.
     */
    fun updateFromSettings() {
        val pm = PreferenceManager.getDefaultSharedPreferences(context)

        val en = pm.getBoolean("mqtt_enabled", false)
        val host =  pm.getString("mqtt_host", "homeassistant.local")!!
        val port =  pm.getString("mqtt_port", "1883")!!
        val user =  pm.getString("mqtt_user", "mqttuser")!!
        val pass =  pm.getString("mqtt_pass", "")!!

        if (en != mqtt_enabled || host != mqtt_host || port != mqtt_port || user != mqtt_user || pass != mqtt_pass) {
            mqtt_enabled = en
            mqtt_host = host
            mqtt_port = port
            mqtt_user = user
            mqtt_pass = pass

            Log.d(TAG, "Settings updated")

            disconnect(immediateReconnect = true)
        }
    }

    /**
     * finalising is set first, so a disconnected callback raised by the disconnect below does not
     * schedule a retry. After cancel, any later launch starts in a cancelled scope, so the
     * instance cannot be reused.
     */
    fun finalise() {
        Log.d(TAG, "Finalising instance $this ")
        finalising = true

        // Disconnected here and now: cancel() below would also cancel a disconnect launched by
        // disconnect().
        if (mqtt.isConnected) {
            setAvailability(false)
            try {
                mqtt.disconnect()
                mqtt.close()
            } catch (e: MqttException) {
                Log.d(TAG, "Disconnect fail")
                e.printStackTrace()
            }
        }

        try {
            cancel()
        } catch (e: java.lang.Exception) {
            Log.d(TAG, "cancel failed with ${e.message}")
        } catch (e: java.lang.Error) {
            Log.d(TAG, "cancel failed with ${e.message}")
        }
    }

    init {
        Log.d(TAG, "MQTT init with device id $deviceId instance $this")
        // The URI here is only a constructor value; connections use the server URI from connOpts.
        // MemoryPersistence keeps in-flight QoS state only in memory.
        mqtt = MqttClient("tcp://homeassistant.local:1883", this@MqttManager.clientId, persistence)
        mqtt.setCallback(
                object : MqttCallback {
                    // Clears the in-progress flag so the next attempt is allowed, reports the loss
                    // and arms a retry.
                    override fun disconnected(disconnectResponse: MqttDisconnectResponse?) {
                        Log.d(TAG, "disconnected")
                        connectInProgress = false
                        listener.connectionStateChanged(false)
                        scheduleReconnect()
                    }

                    // Goes through disconnect without an immediate reconnect.
                    override fun mqttErrorOccurred(exception: MqttException?) {
                        Log.d(TAG, "mqttErrorOccurred")
                        disconnect()
                    }

                    // A sensitivity command must be a whole number in text. For example, "42"
                    // gives 42, while "4.5" or a null message throws, is logged and is dropped.
                    // For the switch, anything other than exactly payload_on, such as "on" in
                    // lower case, counts as disarmed.
                    override fun messageArrived(topic: String?, message: MqttMessage?) {
                        Log.d(TAG, "messageArrived for topic $topic and message $message")

                        if (topic == numberConf.command_topic) {
                            try {
                                val sens = message?.toString()?.toInt()!!
                                val bounded = Utils.boundI(sens, 0, 100)
                                listener.sensitivityChanged(bounded)
                            } catch (e: Exception) {
                                Log.d(TAG, "Invalid sensitivity in message")
                                return
                            }
                        }

                        if (topic == switchConf.command_topic) {
                            try {
                                val armed = message?.toString() == switchConf.payload_on
                                listener.armStateChanged(armed)
                            } catch (e: Exception) {
                                Log.d(TAG, "Invalid sensitivity in message")
                            }
                        }
                    }

                    // Only logs; no delivery state is tracked.
                    override fun deliveryComplete(token: IMqttToken?) {
                        Log.d(TAG, "deliveryComplete for topic: " + token?.topics?.first())
                    }

                    // Entities are registered before "online" is published, so Home Assistant has
                    // the configs before availability changes. The 500 ms delay and the
                    // isConnected check skip the replay if the link dropped meanwhile. Queued
                    // values are replayed in this order: alert, armed, sensitivity.
                    override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                        Log.d(TAG, "connectComplete to $serverURI")
                        connectInProgress = false

                        registerEntities()
                        launch {
                            delay(500)
                            if (mqtt.isConnected) {
                                setAvailability(true)
                                listener.connectionStateChanged(true)

                                if (pendingAlert!=null) {
                                    triggerAlert()
                                }
                                if (pendingArmed!=null) {
                                    setArmed(pendingArmed!!)
                                }
                                if (pendingSensitivity!=null) {
                                    setSensitivity(pendingSensitivity!!)
                                }
                            }
                        }
                    }

                    // Only logs the packet; no extended authentication is handled.
                    override fun authPacketArrived(reasonCode: Int, properties: MqttProperties?) {
                        Log.d(TAG, "authPacketArrived")
                    }

                })
    }
}
