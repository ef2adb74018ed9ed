/*
 * Provides the fake HTTP board server and the helpers all the Robolectric tests share. A test
 * fills json or files by path, then launches MainActivity through launch or synced, which point
 * the app's preferences at this server. It advances the main looper with waitFor and checks what
 * the server was asked for through count. The server answers on its own threads, so its maps and
 * request log are concurrent collections. close takes down the launched activities and then stops
 * the server.
 */
package com.mirario.tv

import android.content.Context
import android.os.Looper
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The board server as a test sees it: each path answers the JSON, or the bytes, that the test put there. */
class TestServer : AutoCloseable {
    /**
     * Looked up first: a path with a JSON entry never serves bytes from files.
     */
    val json = ConcurrentHashMap<String, String>()
    val files = ConcurrentHashMap<String, ByteArray>()
    /**
     * Full request URIs, including the query, in arrival order.
     */
    val asked = CopyOnWriteArrayList<String>()
    /**
     * Touched only from the test thread; close tears down every controller in it.
     */
    val launched = mutableListOf<ActivityController<MainActivity>>()
    /**
     * Port 0 picks a free port, so each server gets its own.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            asked.add(exchange.requestURI.toString())
            val body = json[path]?.toByteArray() ?: files[path]
            // A missing path gets 404 with length -1, which HttpServer takes as no body; a hit
            // sends its exact length.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    /**
     * Prefix match: count("/api/tv/check_bind") also counts requests carrying a code query.
     */
    fun count(path: String) = asked.count { it.startsWith(path) }

    /**
     * Starts MainActivity as the system would, its server setting pointed here. No broker unless given: the empty
     * setting makes no MQTT client, as a destroy during a connect leaves Paho retrying with a JVM-wide backoff.
     */
    fun launch(boundDeviceId: String? = null, broker: String = ""): ActivityController<MainActivity> {
        // commit writes synchronously before the activity is built; with no boundDeviceId, any
        // binding already stored stays as it is.
        prefs().edit().putString("server_base_url", url).putString("mqtt_broker", broker)
            .apply { boundDeviceId?.let { putString("bound_device_id", it) } }.commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { launched.add(it) }
    }

    override fun close() {
        launched.forEach { it.pause().stop().destroy() }
        server.stop(0)
    }
}

/** A server that knows device D1 and the app's version: name, headers, a data:image logo, no rows. */
fun boardServer() = TestServer().apply {
    // Recovery fails, so an unbound launch goes to pairing and gets code 123456.
    json["/api/tv/recover"] = """{"success":false}"""
    json["/api/tv/get_code"] = """{"success":true,"code":"123456"}"""
    json["/api/tv/device/D1"] = """{"success":true,"data":{"deviceName":"Hall 1"}}"""
    // Starts at settings version s1; tests bump it with versions("s2").
    json["/api/tv/version/D1"] = versions("s1")
    json["/api/tv/settings-lite/D1"] = """{"success":true,"data":{"headers":["Start","End","Group","Note","C5","C6"]}}"""
    json["/api/tv/logo/D1"] = """{"success":true,"data":{"logoUrl":"data:image/png;base64,$PNG"}}"""
    json["/api/tv/schedules/D1"] = """{"success":true,"data":[]}"""
    json["/api/tv/update"] = """{"success":true,"hasUpdate":false}"""
}

/**
 * dataVersion follows the settings version: versions("s2") gives dataVersion d-s2 and
 * settingsVersion s2, with scheduleVersion v1 and logoVersion l1.
 */
fun versions(settings: String) =
    """{"success":true,"data":{"dataVersion":"d-$settings","scheduleVersion":"v1","settingsVersion":"$settings","logoVersion":"l1"}}"""

/**
 * Base64 payload embedded in the logo's data URI.
 */
const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC"

fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Starts MainActivity bound to D1 and waits until its first sync is shown. */
fun TestServer.synced(broker: String = ""): MainActivity {
    val activity = launch("D1", broker).get()
    waitFor("the board") { activity.text(R.id.tv_sync_time).startsWith("数据同步于：") }
    return activity
}

/**
 * The preferences file that launch writes and the tests read bound_device_id and
 * pending_install_apk_path from.
 */
fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("MiraRio_Guard", Context.MODE_PRIVATE)

/** Runs the main looper, and with it the app's clock, until [done] holds. */
fun waitFor(what: String, done: () -> Boolean) {
    // Each round checks, sleeps 20 ms of real time for server and worker threads, then moves the
    // app clock 100 ms: at most 300 rounds, about 6 s real and 30 s app time.
    val looper = shadowOf(Looper.getMainLooper())
    repeat(300) {
        if (done()) return
        Thread.sleep(20)
        looper.idleFor(Duration.ofMillis(100))
    }
    // One last check after the final idle, before failing.
    if (!done()) fail("timed out waiting for $what")
}
