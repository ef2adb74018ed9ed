/*
 * Drives a bound TV over MQTT from a test client on the local broker. It checks that the checkOta,
 * refresh and reset commands reach the TV, and that the TV resubscribes after its session is taken
 * over. Commands are published to the device's topic, and their effect is read from the server's
 * request counts or from the pairing screen. The TV subscribes asynchronously after its first
 * sync, so the first command after a connect or reconnect is resent until it has an effect.
 */
package com.mirario.tv

import android.view.View
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Needs mosquitto on 127.0.0.1:1883, as prepare.sh starts it. */
@RunWith(RobolectricTestRunner::class)
class MqttTest {
    private val server = boardServer()
    /**
     * A client id unique per run, so this publisher never takes over the TV's session by sharing
     * its id.
     */
    private val broker = MqttClient("tcp://127.0.0.1:1883", "mirario-test-${System.nanoTime()}", MemoryPersistence())

    @After
    fun tearDown() {
        broker.disconnect()
        server.close()
    }

    private fun send(command: String) = broker.publish("mirario/tv/D1", MqttMessage(command.toByteArray()))

    /** Sends the command again every tenth check until it is seen, as a subscription can still be on its way. */
    private fun sendUntil(command: String, what: String, done: () -> Boolean) {
        var sent = 0
        waitFor(what) {
            // Checks 0, 10, 20 and so on send, so within waitFor's 300 checks a command goes out
            // at most 30 times.
            if (sent++ % 10 == 0) send(command)
            done()
        }
    }

    @Test
    fun boundTvActsOnRefreshCheckOtaAndReset() {
        val activity = server.synced(broker = "tcp://127.0.0.1:1883")
        broker.connect()
        val updateChecks = server.count("/api/tv/update")
        sendUntil("checkOta", "checkOta, once the TV has subscribed") { server.count("/api/tv/update") > updateChecks }
        val syncs = server.count("/api/tv/device/D1")
        val checks = server.count("/api/tv/update")
        send("refresh")
        // refresh must cause both a device sync and an update check.
        waitFor("refresh") { server.count("/api/tv/device/D1") > syncs && server.count("/api/tv/update") > checks }
        // The pause lets any duplicate request arrive before asserting exactly one extra sync.
        Thread.sleep(1000)
        assertEquals("one client, one sync", syncs + 1, server.count("/api/tv/device/D1"))
        // A client with the TV's id takes over its session; the TV reconnects with a clean session.
        val tv = MainActivity::class.java.getDeclaredField("mqttClient").apply { isAccessible = true }.get(activity) as MqttClient
        MqttClient("tcp://127.0.0.1:1883", tv.clientId, MemoryPersistence()).apply { connect(); disconnect(); close() }
        val resyncs = server.count("/api/tv/device/D1")
        // Resent until the reconnected TV has subscribed again.
        sendUntil("refresh", "refresh after the reconnect") { server.count("/api/tv/device/D1") > resyncs }
        send("reset")
        waitFor("the pairing code") { activity.text(R.id.tv_pairing_code) == "123456" }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_pairing_overlay).visibility)
        assertFalse(prefs().contains("bound_device_id"))
    }
}
