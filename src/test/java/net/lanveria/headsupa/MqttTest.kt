/*
 * Runs a real Mosquitto broker per test and checks the app's Home Assistant MQTT integration
 * against it. Each `HomeAssistant` is an MQTT v5 client that subscribes to `homeassistant/#` and
 * `notifya/#` and keeps every message it receives. `enableThroughSettings` marks premium as
 * purchased, enters the host and port in Settings and flips the switch. The tests then check the
 * retained discovery configs, availability and states, an alert's ON and OFF, and that commands
 * sent on the command topics change the limit and the armed state. `waitFor` bridges the broker's
 * network threads and Robolectric's main looper by both idling and sleeping.
 */
package net.lanveria.headsupa

import android.provider.Settings
import androidx.preference.PreferenceManager
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import org.eclipse.paho.mqttv5.client.IMqttToken
import org.eclipse.paho.mqttv5.client.MqttCallback
import org.eclipse.paho.mqttv5.client.MqttClient
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence
import org.eclipse.paho.mqttv5.common.MqttException
import org.eclipse.paho.mqttv5.common.MqttMessage
import org.eclipse.paho.mqttv5.common.packet.MqttProperties
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import uk.co.welvavel.common.cells.LabelAndSwitchCell
import uk.co.welvavel.common.iab.v4.BillingDataSource

// Debian's broker lives in /usr/sbin, which a plain user's PATH may lack.
private val MOSQUITTO = if (java.io.File("/usr/sbin/mosquitto").exists()) "/usr/sbin/mosquitto" else "mosquitto"

@RunWith(RobolectricTestRunner::class)
class MqttTest {
    private val app = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<MainActivity>? = null
    private lateinit var broker: Process
    private var port = 0
    /**
     * Each `HomeAssistant` adds itself here so `tearDown` disconnects it.
     */
    private val homeAssistants = mutableListOf<HomeAssistant>()

    /**
     * Created in `setUp` once the broker accepts connections.
     */
    private lateinit var microphone: TestHost.Microphone

    /** Plays Home Assistant: subscribes to everything the app publishes and sends commands. */
    private inner class HomeAssistant : MqttCallback {
        val messages = CopyOnWriteArrayList<Pair<String, MqttMessage>>()
        /**
         * A random client id per watcher, because an MQTT broker drops an existing session when
         * another client connects with the same id.
         */
        val client = MqttClient("tcp://localhost:$port", "ha-" + UUID.randomUUID(), MemoryPersistence())

        /**
         * Connects and subscribes at QoS 1 during construction, so anything published earlier
         * reaches this watcher only if the broker retained it.
         */
        init {
            homeAssistants += this
            client.setCallback(this)
            client.connect()
            client.subscribe(arrayOf("homeassistant/#", "notifya/#"), intArrayOf(1, 1))
        }

        fun payloads(topic: String) = messages.filter { it.first == topic }.map { it.second.toString() }
        /**
         * The latest retained message on the topic, or null if none has arrived.
         */
        fun retained(topic: String) = messages.lastOrNull { it.first == topic && it.second.isRetained }?.second?.toString()
        /**
         * Parses the first discovery config for the component; it throws if none has arrived, so
         * callers wait for the configs first.
         */
        fun config(component: String) = JSONObject(messages.first { it.first.startsWith("homeassistant/$component/") && it.first.endsWith("/config") }.second.toString())
        /**
         * Publishes at QoS 1 without retain, as a command.
         */
        fun send(topic: String, payload: String) = client.publish(topic, MqttMessage(payload.toByteArray(), 1, false, MqttProperties()))

        /**
         * Called on Paho's thread; the copy-on-write list lets the test thread iterate while
         * messages are appended.
         */
        override fun messageArrived(topic: String, message: MqttMessage) { messages += topic to message }
        override fun disconnected(disconnectResponse: MqttDisconnectResponse?) {}
        override fun mqttErrorOccurred(exception: MqttException?) {}
        override fun deliveryComplete(token: IMqttToken?) {}
        override fun connectComplete(reconnect: Boolean, serverURI: String?) {}
        override fun authPacketArrived(reasonCode: Int, properties: MqttProperties?) {}
    }

    @Before
    fun setUp() {
        // Binding port 0 yields a free loopback port, which is closed again for the broker to
        // take.
        port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        broker = ProcessBuilder(MOSQUITTO, "-p", port.toString())
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // The broker is ready once a TCP connect to its port succeeds.
        waitFor("the broker") {
            try { Socket(InetAddress.getLoopbackAddress(), port).close(); true } catch (e: IOException) { false }
        }

        // Armed, the pulse animates without end: frames run only as the clock moves.
        ShadowChoreographer.setPaused(true)
        microphone = TestHost.Microphone()
    }

    @After
    fun tearDown() {
        TestHost.close(controller)
        // Disconnect errors are swallowed so the remaining clients and the broker are still shut
        // down.
        homeAssistants.forEach { try { it.client.disconnect(); it.client.close() } catch (e: MqttException) {} }
        broker.destroy()
        // Waits up to 5 s for the broker process to exit.
        broker.waitFor(5, TimeUnit.SECONDS)
    }

    /**
     * Polls for up to 20 s, calling `fail` on timeout.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
            // Advances Robolectric's main looper so posted work runs, while the sleep gives the
            // MQTT threads real time.
            TestHost.idle(20)
            Thread.sleep(20)
        }
    }

    // Plays the amplitude for about this many blocks of the recording, then runs what it posted.
    private fun play(amplitude: Int, blocks: Int) = microphone.play(amplitude, blocks)

    /** Opens the app, has test code set premium, and turns Home Assistant on in Settings. */
    private fun enableThroughSettings(): MainActivity {
        controller = TestHost.launchMain()
        TestHost.idle(1000)
        val activity = controller!!.get()
        // Sets the premium SKU as purchased and acknowledged directly on the billing repository.
        activity.appManager!!.notifyaBillingRepository.setSkuState("notifya_premium",
            BillingDataSource.SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED)
        Screen.openTab(activity, R.id.navigation_settings)
        // Rows are chosen by position: 5 takes the host, 6 the port and 4 holds the Home Assistant
        // switch, flipped only after both are entered.
        Screen.enter(Screen.settingsRow(activity, 5), "localhost")
        Screen.enter(Screen.settingsRow(activity, 6), port.toString())
        Screen.tap((Screen.settingsRow(activity, 4) as LabelAndSwitchCell).switch)
        // Enabling must be persisted under `mqtt_enabled`.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("mqtt_enabled", false))
        return activity
    }

    @Test
    fun enablingPublishesRetainedDiscoveryAndAvailability() {
        val watcher = HomeAssistant()
        val activity = enableThroughSettings()
        // Three discovery configs: binary_sensor, switch and number.
        waitFor("the configs") { watcher.messages.count { it.first.endsWith("/config") } == 3 }
        val published = listOf(watcher.config("binary_sensor").getJSONObject("availability").getString("topic"),
            watcher.config("switch").getString("state_topic"), watcher.config("number").getString("state_topic"))
        // The availability topic and the switch and number state topics must each have been
        // published.
        waitFor("online, the armed state and the sensitivity") { watcher.messages.map { it.first }.containsAll(published) }

        // A Home Assistant that starts later finds it all kept by the broker.
        val later = HomeAssistant()
        val deviceId = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
        // The later watcher sees only retained messages: three configs plus availability, the
        // armed state and the sensitivity make six.
        waitFor("the retained state") { later.messages.size >= 6 }
        val sensor = later.config("binary_sensor")
        val number = later.config("number")
        val switch = later.config("switch")
        val availability = sensor.getJSONObject("availability")
        assertEquals("online", later.retained(availability.getString("topic")))
        assertEquals("offline", availability.getString("payload_not_available"))
        for (config in listOf(number, switch)) {
            assertEquals(availability.toString(), config.getJSONObject("availability").toString())
            // The device identifier is the first six characters of the device's ANDROID_ID.
            assertEquals(deviceId.take(6), config.getJSONObject("device").getJSONArray("identifiers").getString(0))
        }
        assertEquals("motion", sensor.getString("device_class"))
        assertEquals("5", sensor.getString("off_delay"))
        assertEquals("0", number.getString("min"))
        assertEquals("100", number.getString("max"))
        assertEquals("percent", number.getString("unit_of_measurement"))
        assertEquals("switch", switch.getString("device_class"))
        // Then the armed state and the sensitivity as a percentage.
        assertEquals("OFF", later.retained(switch.getString("state_topic")))
        // For example, a normalized limit of 0.734 becomes 73.4 and rounds to "73".
        val percent = (activity.appManager!!.dbLimit_normalized * 100).roundToInt()
        assertEquals(percent.toString(), later.retained(number.getString("state_topic")))

        // Closed, the app says it is offline and leaves the broker.
        val client = TestHost.field<MqttClient>(TestHost.field<Any>(activity.appManager!!, "mqttManager"), "mqtt")
        TestHost.close(controller)
        // Waits for the last availability payload to become offline.
        waitFor("offline") { later.payloads(availability.getString("topic")).lastOrNull() == "offline" }
        assertFalse(client.isConnected)
    }

    @Test
    fun armingAndAnAlertArePublished() {
        val activity = enableThroughSettings()
        // Created after enabling, so it receives the configs only because they are retained.
        val homeAssistant = HomeAssistant()
        waitFor("the configs") { homeAssistant.messages.count { it.first.endsWith("/config") } == 3 }
        val switchState = homeAssistant.config("switch").getString("state_topic")
        val sensorState = homeAssistant.config("binary_sensor").getString("state_topic")
        Screen.openTab(activity, R.id.navigation_monitor)

        activity.findViewById<NotifyaViewGroup>(R.id.notifyaViewGroup).armButton.performClick()
        // Waits for the switch state to become ON.
        waitFor("armed ON") { homeAssistant.payloads(switchState).lastOrNull() == "ON" }

        // Past the 500 ms after the last touch; the background level settles on the quiet sound.
        Thread.sleep(600)
        play(100, 20)
        play(10000, 5)
        play(100, 5)
        // Exactly one ON followed by one OFF on the binary sensor's state topic.
        waitFor("alert ON then OFF") { homeAssistant.payloads(sensorState) == listOf("ON", "OFF") }
    }

    @Test
    fun commandsFromHomeAssistantActOnTheMonitor() {
        val activity = enableThroughSettings()
        val appManager = activity.appManager!!
        val homeAssistant = HomeAssistant()
        waitFor("the configs") { homeAssistant.messages.count { it.first.endsWith("/config") } == 3 }
        val number = homeAssistant.config("number")
        val switch = homeAssistant.config("switch")
        Screen.openTab(activity, R.id.navigation_monitor)
        val slider = activity.findViewById<NotifyaViewGroup>(R.id.notifyaViewGroup).slider

        // 25 on the 0..100 scale stands for a normalized limit of 0.25.
        homeAssistant.send(number.getString("command_topic"), "25")
        // The app echoes the accepted value on the number's state topic.
        waitFor("the new limit") { homeAssistant.payloads(number.getString("state_topic")).lastOrNull() == "25" }
        assertEquals(appManager.dbFromNormalized(0.25f), appManager.dbLimit, 0.01f)
        // The slider keeps the value it draws to itself.
        assertEquals(0.25f, TestHost.field<Float>(slider, "sliderValue"), 0.01f)

        // A bad number is dropped; the switch command sent after it arms.
        homeAssistant.send(number.getString("command_topic"), "loud")
        homeAssistant.send(switch.getString("command_topic"), "ON")
        waitFor("armed") { appManager.recording() }
        // The limit is still the one set from 25, so "loud" changed nothing.
        assertEquals(appManager.dbFromNormalized(0.25f), appManager.dbLimit, 0.01f)

        homeAssistant.send(switch.getString("command_topic"), "OFF")
        waitFor("disarmed") { !appManager.recording() }
        // Disarming through MQTT also updates the model's armed state.
        assertFalse(activity.model.armed.value!!)
    }
}
