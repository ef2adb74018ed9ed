/*
 * Runs a wall-mounted schedule board: it binds the device to a server account, keeps the schedule,
 * header settings and logo in step with the server, highlights the row whose time span holds the
 * current time, and downloads and installs app updates. Startup either recovers a binding by
 * hardware id, reuses the cached one, or shows a pairing code until the server confirms a binding.
 * Once bound, data arrives through refreshAllData and syncChangedData, which fetch only the
 * sections whose version strings changed. Syncs are triggered by a 60-second version poll, an
 * hourly timer, onResume and MQTT commands. Blocking network and file work runs in order on one
 * background executor, and every view change is posted back to the main-thread handler. The
 * binding id, the pairing flag and the local version strings are shared by both threads.
 */
package com.mirario.tv

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.content.edit
import androidx.core.net.toUri
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject

/**
 * Code runs on two threads: the main looper, reached through handler, and the single background
 * executor. HTTP calls, MQTT setup and bitmap decoding go to the executor, and view updates are
 * posted back through handler.
 */
@Suppress("DEPRECATION")
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * 180,000 ms is three minutes; checkAppHealth resets the launch counter to 0 after this
         * delay.
         */
        private const val STABILITY_THRESHOLD_MS = 180_000L
    }

    private lateinit var recyclerView: RecyclerView
    /**
     * The adapter is built on the scheduleData instance itself, so the list is only cleared and
     * refilled in place, never reassigned.
     */
    private lateinit var adapter: ScheduleAdapter
    /**
     * Changed only on the main thread, in fetchSchedule's posted block and in handleDeviceUnbound,
     * each followed by notifyDataSetChanged.
     */
    private val scheduleData = mutableListOf<ScheduleItem>()

    private var tvDeviceInfo: TextView? = null
    /**
     * Shows the last successful sync time in white, turns red and blank after a failed refresh,
     * and turns blue while a version-triggered sync runs.
     */
    var tvSyncTime: TextView? = null

    /**
     * True while the pairing overlay is up; refreshAllData returns at once and the hourly and
     * 60-second loops skip their work while it is set.
     */
    var isPairingMode = false
    val handler = Handler(Looper.getMainLooper())
    /**
     * One thread runs queued jobs in submission order, so a schedule fetch queued behind a version
     * check waits for that check to finish.
     */
    private val backgroundExecutor = Executors.newSingleThreadExecutor()
    /**
     * Runs its tasks on its own thread, which only posts work to handler.
     */
    private val healthTimer = Timer()

    private lateinit var prefs: SharedPreferences
    /**
     * isCheckingOta and isCheckingVersion stop a second check from being queued while one is still
     * in flight; each is cleared in its job's finally block.
     */
    private var isCheckingOta = false
    private var isCheckingVersion = false
    /**
     * True while networkHealerRunnable is scheduled; a successful refresh clears it and removes
     * the retry loop.
     */
    private var isNetworkHealing = false

    // A "server_base_url" in the preferences file replaces the fixed servers with one of its own.
    private val serverBaseUrls: List<String>
        get() = prefs.getString("server_base_url", null)?.let { listOf(it) } ?: listOf(
        "https://tv.schedule-board.example",
        "http://203.0.113.20:3000"
    )

    // 设备绑定信息（从服务器获取）
    private var boundDeviceId: String = ""

    /**
     * Each local version string holds the value last applied for its section. An empty string
     * counts as never synced and makes that section sync, and handleDeviceUnbound empties all of
     * them.
     */
    private var localDataVersion: String = ""
    private var localScheduleVersion: String = ""
    private var localSettingsVersion: String = ""
    private var localLogoVersion: String = ""
    /**
     * Logo source whose load was last started; a repeat of the same source is skipped, and a
     * failed load clears it so the next sync tries again.
     */
    private var localLogoUrl: String = ""

    /**
     * A single instance, so onResume and the hourly timer post the same Runnable object that
     * removeCallbacks can find.
     */
    private val refreshRunnable = Runnable {
        refreshAllData()
    }

    /**
     * Runs a version check that syncs even when every remote version equals the local one.
     */
    val versionRefreshRunnable = Runnable {
        checkRemoteDataVersion(force = true)
    }

    /**
     * Persisted in preferences, so an update waiting for install permission survives a restart of
     * the process and is picked up in onResume.
     */
    private var pendingInstallApkPath: String = ""
    /**
     * Set just before the settings page opens; resumePendingApkInstall reads it to tell a return
     * from that page from an ordinary resume.
     */
    private var isOpeningInstallPermissionSettings = false

    // 10秒静默重试
    private val networkHealerRunnable = object : Runnable {
        override fun run() {
            // Checked on each run, so a run already queued when a refresh succeeds does nothing
            // and the loop stops.
            if (isNetworkHealing) {
                handler.post {
                    tvSyncTime?.setTextColor(Color.parseColor("#FF0000"))
                    tvSyncTime?.text = ""
                }
                refreshAllData()
                // Reschedules itself every 10,000 ms until refreshAllData succeeds and clears
                // isNetworkHealing.
                handler.postDelayed(this, 10000)
            }
        }
    }

    private val localUiTickRunnable = object : Runnable {
        override fun run() {
            // Keeps polling every 10 s even while the list is empty, so highlighting starts once
            // rows arrive.
            if (scheduleData.isNotEmpty()) {
                checkTimeAndScroll()
                // Large lists are rechecked less often: 61 rows gives 30,000 ms, 60 rows gives
                // 10,000 ms.
                val tickDelay = if (scheduleData.size > 60) 30000L else 10000L
                handler.postDelayed(this, tickDelay)
            } else {
                handler.postDelayed(this, 10000L)
            }
        }
    }

    // 每 60 秒检查版本，有变化才拉取
    private val versionCheckRunnable = object : Runnable {
        override fun run() {
            // Skipped while pairing or unbound, but the loop keeps rescheduling itself so it
            // resumes once a binding exists.
            if (!isPairingMode && boundDeviceId.isNotEmpty()) {
                checkRemoteDataVersion()
            }
            handler.postDelayed(this, 60000)
        }
    }

    private fun getHardwareId(): String {
        // Used as the hardwareId parameter for recover, get_code and check_bind; the fixed
        // fallback is sent when ANDROID_ID is null.
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "UNKNOWN_TV_MAC"
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Installed for every thread, including the executor and the health timer: a crash logs,
        // starts a fresh MainActivity in a cleared task, then kills this process.
        Thread.setDefaultUncaughtExceptionHandler { _, throwable ->
            Log.e("MiraRio_Fatal", "", throwable)
            val restartIntent = Intent(this, MainActivity::class.java)
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(restartIntent)
            android.os.Process.killProcess(android.os.Process.myPid())
        }

        // Keeps the display awake for as long as this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)
        Toast.makeText(this, "MiraRio 大屏系统启动中...", Toast.LENGTH_LONG).show()

        recyclerView = findViewById(R.id.rv_schedule_list)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter receives the same list object, so later in-place edits to scheduleData are
        // what it draws.
        adapter = ScheduleAdapter(scheduleData, 7)
        recyclerView.adapter = adapter

        tvDeviceInfo = findViewById(R.id.tv_device_info)
        tvSyncTime = findViewById(R.id.tv_sync_time)
        prefs = getSharedPreferences("MiraRio_Guard", Context.MODE_PRIVATE)

        // 读取缓存的绑定信息
        boundDeviceId = prefs.getString("bound_device_id", "") ?: ""
        // Restored here so onResume can continue an install that was waiting for permission before
        // the process died.
        pendingInstallApkPath = prefs.getString("pending_install_apk_path", "") ?: ""

        // Startup runs 500 ms after onCreate, once the layout is set.
        handler.postDelayed({
            executeStartupLogic()
        }, 500)

        // First run one hour after creation, then every 3,600,000 ms. It posts refreshRunnable to
        // handler, so the refresh itself starts on the main thread.
        healthTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                if (!isPairingMode && boundDeviceId.isNotEmpty()) handler.post(refreshRunnable)
            }
        }, 3600000L, 3600000L)

        // The row-highlight tick starts at once, while the first version poll waits 60 s.
        handler.post(localUiTickRunnable)
        handler.postDelayed(versionCheckRunnable, 60000)
    }

    private fun executeStartupLogic() {
        // The pairing overlay is shown at once only when no binding is cached; a cached binding
        // keeps the splash until the recover call returns.
        val overlay = findViewById<View>(R.id.layout_pairing_overlay)
        val tvCode = findViewById<TextView>(R.id.tv_pairing_code)

        if (boundDeviceId.isEmpty()) {
            overlay.visibility = View.VISIBLE
            tvCode.text = "?????..."
            tvCode.textSize = 50f
        }

        // Recovery by hardware id runs first. A recovered id replaces any cached one and is saved;
        // if recovery fails, a cached id goes to schedule mode and no id starts pairing.
        backgroundExecutor.execute {
            var recoveredDeviceId: String? = null

            try {
                val hwId = getHardwareId()
                val recoverJson = getJsonFromServer("/api/tv/recover?hardwareId=${encodeParam(hwId)}")
                // Comparing with true also covers a null response from getJsonFromServer, when
                // every server failed.
                if (recoverJson?.optBoolean("success", false) == true) {
                    recoveredDeviceId = recoverJson.optString("deviceId", "")
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }

            // An empty deviceId from a successful response counts as not recovered.
            if (!recoveredDeviceId.isNullOrEmpty()) {
                boundDeviceId = recoveredDeviceId
                isPairingMode = false
                prefs.edit { putString("bound_device_id", boundDeviceId) }
                // The mode switch is posted because it changes views and must run on the main
                // thread.
                handler.post { enterScheduleMode() }
                return@execute
            }

            if (boundDeviceId.isNotEmpty()) {
                handler.post { enterScheduleMode() }
            } else {
                handler.post { startPairingMode() }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Gives the activity 800 ms to settle after returning from the install-permission page
        // before the pending install is retried.
        if (pendingInstallApkPath.isNotEmpty()) {
            handler.postDelayed({ resumePendingApkInstall() }, 800)
        }
        if (!isPairingMode && boundDeviceId.isNotEmpty()) {
            // Every resume while bound triggers a refresh after 1 s.
            handler.postDelayed(refreshRunnable, 1000)
        }
    }

    private fun enterScheduleMode() {
        // Clearing the flag first lets refreshAllData run, since it returns early while pairing.
        isPairingMode = false
        val overlay = findViewById<View>(R.id.layout_pairing_overlay)
        overlay.visibility = View.GONE
        checkAppHealth()
        refreshAllData()
        checkOTAUpdate()
        hideSplashScreenSoon()
    }

    /**
     * Fades the splash over 800 ms after 2,500 ms, then sets it GONE; nothing happens if it is
     * already hidden.
     */
    private fun hideSplashScreenSoon() {
        val splashScreen = findViewById<View>(R.id.layout_splash_screen)
        handler.postDelayed({
            if (splashScreen.visibility == View.VISIBLE) {
                splashScreen.animate()
                    .alpha(0f)
                    .setDuration(800)
                    .withEndAction { splashScreen.visibility = View.GONE }
                    .start()
            }
        }, 2500)
    }

    /**
     * Requests a code from get_code for this hardware id and shows it large on the overlay. On
     * success it also posts PairingRunnable with the code; on failure it shows an error and
     * retries every 10 s while pairing mode lasts.
     */
    private fun startPairingMode() {
        isPairingMode = true
        val overlay = findViewById<View>(R.id.layout_pairing_overlay)
        val tvCode = findViewById<TextView>(R.id.tv_pairing_code)
        val splashScreen = findViewById<View>(R.id.layout_splash_screen)

        overlay.visibility = View.VISIBLE
        tvCode.textSize = 50f
        tvCode.text = "???????..."

        backgroundExecutor.execute {
            try {
                val hwId = getHardwareId()
                val json = getJsonFromServer("/api/tv/get_code?hardwareId=${encodeParam(hwId)}")
                val code = json?.optString("code", "") ?: ""
                // A null response becomes an empty code, so it and any code not six characters
                // long take the catch path.
                if (code.length != 6) throw Exception("???????")

                handler.post {
                    // The code is shown at 120sp; the failure text uses 42sp.
                    tvCode.textSize = 120f
                    tvCode.text = code
                    if (splashScreen != null && splashScreen.visibility == View.VISIBLE) {
                        splashScreen.animate().alpha(0f).setDuration(800).withEndAction {
                            splashScreen.visibility = View.GONE
                        }.start()
                    }
                }

                // Posted after the block that shows the code, so the code is on screen before this
                // Runnable runs.
                handler.post(PairingRunnable(this, code))
            } catch (e: Throwable) {
                e.printStackTrace()
                handler.post {
                    tvCode.textSize = 42f
                    tvCode.text = "?????????????"
                    handler.postDelayed({
                        // The check stops the retries once the device is bound.
                        if (isPairingMode) startPairingMode()
                    }, 10000)
                }
            }
        }
    }

    /**
     * Asks check_bind whether the code has been bound for this hardware id. On success with a
     * non-empty deviceId it saves the binding and, on the main thread, does what enterScheduleMode
     * does. Any other response or error leaves pairing state unchanged, and nothing here retries.
     */
    fun checkIfPaired(pairingCode: String) {
        backgroundExecutor.execute {
            try {
                val hwId = getHardwareId()
                val json = getJsonFromServer("/api/tv/check_bind?code=${encodeParam(pairingCode)}&hardwareId=${encodeParam(hwId)}")
                if (json?.optBoolean("success", false) == true) {
                    val deviceId = json.optString("deviceId", "")
                    if (deviceId.isNotEmpty()) {
                        // The flag is cleared on the executor before the post, so refreshAllData
                        // inside the posted block is not blocked.
                        isPairingMode = false
                        boundDeviceId = deviceId
                        prefs.edit { putString("bound_device_id", boundDeviceId) }
                        handler.post {
                            findViewById<View>(R.id.layout_pairing_overlay).visibility = View.GONE
                            Toast.makeText(this, "??????", Toast.LENGTH_LONG).show()
                            checkAppHealth()
                            refreshAllData()
                            checkOTAUpdate()

                            val splashScreen = findViewById<View>(R.id.layout_splash_screen)
                            if (splashScreen != null && splashScreen.visibility == View.VISIBLE) {
                                splashScreen.animate().alpha(0f).setDuration(800).withEndAction {
                                    splashScreen.visibility = View.GONE
                                }.start()
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Assigned only on the executor in setupMqttReceiver; callbacks and handleDeviceUnbound read
     * it from other threads.
     */
    private var mqttClient: MqttClient? = null

    private fun setupMqttReceiver() {
        // Called from every refreshAllData, so an MQTT connection is set up or restored on each
        // refresh while bound.
        if (boundDeviceId.isEmpty()) return

        backgroundExecutor.execute {
            // Checked on the executor, after any connect queued before it, so that one client subscribes.
            if (mqttClient?.isConnected == true) return@execute
            // A client still retrying after a lost connection is closed before it is replaced.
            try { mqttClient?.close() } catch (_: Throwable) {}
            try {
                val broker = prefs.getString("mqtt_broker", null) ?: "tcp://broker.emqx.io:1883"
                // The current time in the id makes each new client's id differ from one that may
                // still be known to the broker.
                val clientId = "mirario_tv_${boundDeviceId}_${System.currentTimeMillis()}"
                val persistence = MemoryPersistence()
                // Keeps in-flight message state in memory only.
                mqttClient = MqttClient(broker, clientId, persistence)
                // Automatic reconnect, a clean session, a 10-second connect timeout and a
                // 60-second keep-alive.
                val options = MqttConnectOptions().apply {
                    isAutomaticReconnect = true
                    isCleanSession = true
                    connectionTimeout = 10
                    keepAliveInterval = 60
                }
                mqttClient?.setCallback(object : MqttCallbackExtended {
                    // An automatic reconnect starts a clean session, so the topic is subscribed again.
                    override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                        if (reconnect) try { mqttClient?.subscribe("mirario/tv/$boundDeviceId", 0) } catch (e: Throwable) { e.printStackTrace() }
                    }
                    // Nothing to do here; automatic reconnect handles the retry and
                    // connectComplete restores the subscription.
                    override fun connectionLost(cause: Throwable?) {}
                    @SuppressLint("SetTextI18n")
                    override fun messageArrived(topic: String?, message: MqttMessage?) {
                        // A null message returns without action; the payload is decoded with the
                        // platform default charset and trimmed before matching.
                        val command = String(message?.payload ?: return).trim()
                        // Handled on the main thread because each command touches views. Any
                        // message shows the toast; only refresh, checkOta and reset act, and other
                        // text does nothing more.
                        handler.post {
                            Toast.makeText(this@MainActivity, "?????????", Toast.LENGTH_SHORT).show()
                            if (command == "refresh") {
                                refreshAllData()
                                checkOTAUpdate()
                            } else if (command == "checkOta") {
                                checkOTAUpdate()
                            } else if (command == "reset") {
                                handleDeviceUnbound()
                            }
                        }
                    }
                    override fun deliveryComplete(token: IMqttDeliveryToken?) {}
                })
                // connect blocks the executor for up to the 10-second timeout, so jobs queued
                // behind it wait.
                mqttClient?.connect(options)
                // Subscribes at QoS 0 to the topic named by the bound device id.
                mqttClient?.subscribe("mirario/tv/$boundDeviceId", 0)
            } catch (e: Throwable) {
                e.printStackTrace()
                // Clearing the client on failure lets the next refreshAllData build a new one.
                mqttClient = null
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun handleDeviceUnbound() {
        boundDeviceId = ""
        localDataVersion = ""
        localScheduleVersion = ""
        localSettingsVersion = ""
        localLogoVersion = ""
        localLogoUrl = ""
        prefs.edit { remove("bound_device_id") }
        try { mqttClient?.disconnect() } catch (_: Throwable) {}
        scheduleData.clear()
        adapter.notifyDataSetChanged()
        findViewById<ImageView>(R.id.iv_track_logo).setImageDrawable(null)
        startPairingMode()
    }

    /**
     * Counts schedule-mode entries in preferences. Below 3 it increments; at 3 or more it shows a
     * toast instead. Example: four entries within three minutes go 0→1, 1→2, 2→3, then the fourth
     * sees 3 and shows the toast.
     */
    private fun checkAppHealth() {
        val count = prefs.getInt("launch_count", 0)
        if (count >= 3) {
            Toast.makeText(this, "系统自愈中：正在恢复...", Toast.LENGTH_LONG).show()
        } else {
            prefs.edit { putInt("launch_count", count + 1) }
        }
        // Each call posts its own reset, so three minutes after any entry the counter returns to
        // 0.
        handler.postDelayed({ prefs.edit { putInt("launch_count", 0) } }, STABILITY_THRESHOLD_MS)
    }

    @SuppressLint("SimpleDateFormat", "SetTextI18n")
    private fun refreshAllData() {
        // Returns while pairing, so no refresh runs until a binding exists.
        if (isPairingMode) return
        setupMqttReceiver()

        backgroundExecutor.execute {
            try {
                // A null response means every server failed; throwing sends it to the catch block,
                // which starts the retry loop.
                val deviceRes = getJsonFromServer("/api/tv/device/$boundDeviceId") ?: throw Exception("device request failed")
                // A reachable server reporting no success is treated as the device having been
                // unbound.
                if (!deviceRes.optBoolean("success", false)) {
                    handler.post { handleDeviceUnbound() }
                    return@execute
                }

                val deviceData = deviceRes.optJSONObject("data")
                val deviceName = deviceData?.optString("deviceName", "") ?: ""
                handler.post { tvDeviceInfo?.text = deviceName }

                // Forces every section when nothing has been synced since start or since an
                // unbind.
                syncChangedData(force = localDataVersion.isEmpty())

                handler.post {
                    // A successful refresh ends the 10-second retry loop.
                    if (isNetworkHealing) {
                        isNetworkHealing = false
                        handler.removeCallbacks(networkHealerRunnable)
                    }
                    val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                    val now = sdf.format(Date())
                    tvSyncTime?.setTextColor(Color.parseColor("#FFFFFF"))
                    tvSyncTime?.text = "数据同步于：$now"
                }

            } catch (e: Throwable) {
                // Any failure, including one thrown from syncChangedData, turns the status red and
                // blank.
                e.printStackTrace()
                handler.post {
                    tvSyncTime?.setTextColor(Color.parseColor("#FF0000"))
                    tvSyncTime?.text = ""
                    // The flag makes sure only one retry loop is scheduled however many refreshes
                    // fail.
                    if (!isNetworkHealing) {
                        isNetworkHealing = true
                        handler.postDelayed(networkHealerRunnable, 10000)
                    }
                }
            }
        }
    }

    /**
     * Returns six entries, one for each header view that applyHeaderLayout reads by index.
     */
    private fun defaultHeaders(): List<String> {
        return listOf("", "", "", "", "","")
    }

    private fun textHasContent(value: String?): Boolean {
        // Whitespace-only text counts as empty, so a column of spaces stays hidden.
        return !value.isNullOrBlank()
    }

    /**
     * Maps column index 3 to remarks, 4 to col5 and 5 to col6; other indices are false. Returns
     * true at the first row with text, so an empty schedule hides all three optional columns.
     */
    private fun hasColumnContent(columnIndex: Int): Boolean {
        for (item in scheduleData) {
            val hasContent = when (columnIndex) {
                3 -> textHasContent(item.remarks)
                4 -> textHasContent(item.col5)
                5 -> textHasContent(item.col6)
                else -> false
            }
            if (hasContent) return true
        }
        return false
    }

    private fun applyWeight(view: TextView, weight: Float) {
        // The cast requires each header view to sit in a LinearLayout; a width of 0 lets the
        // weight alone set the share of the row.
        val params = view.layoutParams as LinearLayout.LayoutParams
        params.width = 0
        params.weight = weight
        view.layoutParams = params
    }

    /**
     * Each of the eight cases returns six weights that add up to 100, and the third column takes
     * the space of hidden ones. Example: remarks and col6 shown without col5 give 15, 15, 44, 14,
     * 0, 12.
     */
    private fun calculateColumnWeights(showRemark: Boolean, show5: Boolean, show6: Boolean): FloatArray {
        return when {
            showRemark && show5 && show6 -> floatArrayOf(15f, 15f, 36f, 14f, 10f, 10f)
            showRemark && show5 -> floatArrayOf(15f, 15f, 44f, 14f, 12f, 0f)
            showRemark && show6 -> floatArrayOf(15f, 15f, 44f, 14f, 0f, 12f)
            show5 && show6 -> floatArrayOf(15f, 15f, 46f, 0f, 12f, 12f)
            showRemark -> floatArrayOf(15f, 15f, 50f, 20f, 0f, 0f)
            show5 -> floatArrayOf(15f, 15f, 55f, 0f, 15f, 0f)
            show6 -> floatArrayOf(15f, 15f, 55f, 0f, 0f, 15f)
            else -> floatArrayOf(15f, 15f, 70f, 0f, 0f, 0f)
        }
    }

    /**
     * Runs on the executor because it makes blocking HTTP calls, and it throws when the version or
     * settings fetch fails so callers can react. It reuses version data passed in, or fetches it.
     */
    private fun syncChangedData(force: Boolean = false, versionDataParam: JSONObject? = null) {
        val versionData = if (versionDataParam != null) {
            versionDataParam
        } else {
            val versionJson = getJsonFromServer("/api/tv/version/$boundDeviceId") ?: throw Exception("version request failed")
            if (!versionJson.optBoolean("success", false)) throw Exception("version response failed")
            versionJson.optJSONObject("data") ?: JSONObject()
        }

        // Missing versions fall back down a chain. Example: data holding only dataVersion "7"
        // gives schedule, settings and logo versions of "7"; with no fields at all every version
        // is "init".
        val dataVersion = versionData.optString("dataVersion", "init")
        val scheduleVersion = versionData.optString("scheduleVersion", dataVersion)
        val settingsVersion = versionData.optString("settingsVersion", dataVersion)
        val logoVersion = versionData.optString("logoVersion", settingsVersion)
        val remoteDeviceName = versionData.optString("deviceName", "")

        if (remoteDeviceName.isNotBlank()) {
            handler.post { tvDeviceInfo?.text = remoteDeviceName }
        }

        // Settings sync when forced, never synced, or changed. The lite endpoint is tried first
        // and the full one only when the lite call returns null.
        val shouldSyncSettings = force || localSettingsVersion.isEmpty() || settingsVersion != localSettingsVersion
        if (shouldSyncSettings) {
            val settingsJson = getJsonFromServer("/api/tv/settings-lite/$boundDeviceId")
                ?: getJsonFromServer("/api/tv/settings/$boundDeviceId")
                ?: throw Exception("settings request failed")
            // A response without success leaves the local version alone, so the next check tries
            // again.
            if (settingsJson.optBoolean("success", false)) {
                val settingsDoc = settingsJson.optJSONObject("data") ?: JSONObject()
                updateSettingsUI(settingsDoc)
                // The version reported in the settings document wins over the one from the version
                // endpoint.
                localSettingsVersion = settingsDoc.optString("settingsVersion", settingsVersion)
            }
        }

        // Unlike settings, a failed logo fetch neither throws nor records a version, so the rest
        // of the sync goes on.
        val shouldSyncLogo = force || localLogoVersion.isEmpty() || logoVersion != localLogoVersion
        if (shouldSyncLogo) {
            val logoJson = getJsonFromServer("/api/tv/logo/$boundDeviceId")
            if (logoJson != null && logoJson.optBoolean("success", false)) {
                val logoData = logoJson.optJSONObject("data") ?: JSONObject()
                updateLogoUI(logoData.optString("logoUrl", ""))
                localLogoVersion = logoData.optString("logoVersion", logoVersion)
            }
        }

        val shouldSyncSchedule = force || localScheduleVersion.isEmpty() || scheduleVersion != localScheduleVersion
        if (shouldSyncSchedule) {
            val scheduleOk = fetchSchedule()
            // The schedule version is recorded only after a successful fetch, so a failure is
            // retried on the next check.
            if (scheduleOk) localScheduleVersion = scheduleVersion
        }

        // Recorded even when a section failed; that section still retries because its own version
        // was not updated.
        localDataVersion = dataVersion
    }

    /**
     * Polls the version endpoint and calls syncChangedData only when something differs or the
     * check is forced. isCheckingVersion stops overlapping checks and is cleared in the finally
     * block on every path.
     */
    private fun checkRemoteDataVersion(force: Boolean = false) {
        if (isCheckingVersion) return
        isCheckingVersion = true

        backgroundExecutor.execute {
            try {
                // A null response or one without success ends the check quietly; the next poll
                // tries again.
                val versionJson = getJsonFromServer("/api/tv/version/$boundDeviceId") ?: run {
                    isCheckingVersion = false
                    return@execute
                }
                if (!versionJson.optBoolean("success", false)) {
                    isCheckingVersion = false
                    return@execute
                }

                val versionData = versionJson.optJSONObject("data") ?: JSONObject()
                val remoteDataVersion = versionData.optString("dataVersion", "init")
                val remoteScheduleVersion = versionData.optString("scheduleVersion", remoteDataVersion)
                val remoteSettingsVersion = versionData.optString("settingsVersion", remoteDataVersion)
                val remoteLogoVersion = versionData.optString("logoVersion", remoteSettingsVersion)

                // dataVersion counts only when it is neither blank nor "init"; the others count
                // when not blank. Example: remote schedule "5" against local "4" syncs even if
                // dataVersion matches.
                val shouldSync = force ||
                    (remoteDataVersion.isNotBlank() && remoteDataVersion != "init" && remoteDataVersion != localDataVersion) ||
                    (remoteScheduleVersion.isNotBlank() && remoteScheduleVersion != localScheduleVersion) ||
                    (remoteSettingsVersion.isNotBlank() && remoteSettingsVersion != localSettingsVersion) ||
                    (remoteLogoVersion.isNotBlank() && remoteLogoVersion != localLogoVersion)

                if (!shouldSync) {
                    isCheckingVersion = false
                    return@execute
                }

                handler.post {
                    tvSyncTime?.setTextColor(Color.parseColor("#3498DB"))
                    tvSyncTime?.text = "发现云端更新，正在同步..."
                }
                // The fetched versionData is passed on, so syncChangedData does not request the
                // version endpoint a second time.
                syncChangedData(force = localDataVersion.isEmpty(), versionDataParam = versionData)
            } catch (e: Throwable) {
                // Errors are only logged; unlike refreshAllData, this path does not start the
                // retry loop.
                Log.w("MiraRio_API", "version check failed", e)
            } finally {
                isCheckingVersion = false
            }
        }
    }

    /**
     * Written and read only on the main thread, in updateSettingsUI's posted block and
     * applyHeaderLayout.
     */
    private var latestHeaders: List<String> = defaultHeaders()

    /**
     * Must run on the main thread after scheduleData or latestHeaders change, since column
     * visibility depends on which rows have text. The first three headers are always visible, and
     * the adapter is told the same flags so rows line up with the headers.
     */
    private fun applyHeaderLayout() {
        val showRemark = hasColumnContent(3)
        val show5 = hasColumnContent(4)
        val show6 = hasColumnContent(5)
        val weights = calculateColumnWeights(showRemark, show5, show6)

        val headerViews = listOf<TextView>(
            findViewById(R.id.tv_header_1),
            findViewById(R.id.tv_header_2),
            findViewById(R.id.tv_header_3),
            findViewById(R.id.tv_header_4),
            findViewById(R.id.tv_header_5),
            findViewById(R.id.tv_header_6)
        )

        headerViews.forEachIndexed { index, view ->
            view.text = latestHeaders.getOrNull(index).orEmpty()
            applyWeight(view, weights[index])
        }

        headerViews[3].visibility = if (showRemark) View.VISIBLE else View.GONE
        headerViews[4].visibility = if (show5) View.VISIBLE else View.GONE
        headerViews[5].visibility = if (show6) View.VISIBLE else View.GONE

        adapter.updateColumnVisibility(showRemark, show5, show6)
    }

    private fun updateLogoUI(logoUrl: String) {
        // Accepts a base64 data URI or an http(s) URL; any other value, or the source already
        // loaded, is ignored. localLogoUrl is set before the load starts so repeated syncs with
        // the same source do not reload it.
        if (logoUrl.isNotEmpty() && logoUrl.startsWith("data:image") && logoUrl != localLogoUrl) {
            localLogoUrl = logoUrl
            backgroundExecutor.execute {
                try {
                    // Takes the text after the first comma; with no comma the result is empty and
                    // the image is left unchanged.
                    val base64Part = logoUrl.substringAfter(',', "")
                    if (base64Part.isBlank()) return@execute

                    val decodedBytes = Base64.decode(base64Part, Base64.DEFAULT)
                    // The first pass reads only the dimensions without allocating pixels; the
                    // second decodes at the sample size chosen for a 360×160 target.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size, bounds)

                    val options = BitmapFactory.Options().apply {
                        // RGB_565 uses two bytes per pixel and drops alpha.
                        inPreferredConfig = Bitmap.Config.RGB_565
                        inSampleSize = calculateLogoSampleSize(bounds, 360, 160)
                    }

                    val logoBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size, options)
                    if (logoBitmap != null) {
                        handler.post { findViewById<ImageView>(R.id.iv_track_logo).setImageBitmap(logoBitmap) }
                    } else {
                        // A failed decode clears the remembered source so the next sync tries
                        // again.
                        localLogoUrl = ""
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    localLogoUrl = ""
                }
            }
        } else if (logoUrl.isNotEmpty() && logoUrl.startsWith("http") && logoUrl != localLogoUrl) {
            localLogoUrl = logoUrl
            backgroundExecutor.execute {
                var urlConnection: HttpURLConnection? = null
                try {
                    val url = URL(logoUrl)
                    urlConnection = url.openConnection() as HttpURLConnection
                    urlConnection.connectTimeout = 5000
                    urlConnection.readTimeout = 5000
                    urlConnection.requestMethod = "GET"
                    urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0")
                    urlConnection.connect()
                    if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                        urlConnection.inputStream.use { inputStream ->
                            val options = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.RGB_565 }
                            // This path applies no sample size, so the image is decoded at full
                            // size.
                            val bitmap = BitmapFactory.decodeStream(inputStream, null, options)
                            if (bitmap != null) {
                                handler.post { findViewById<ImageView>(R.id.iv_track_logo).setImageBitmap(bitmap) }
                            }
                        }
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    localLogoUrl = ""
                } finally {
                    urlConnection?.disconnect()
                }
            }
        }
    }

    private fun updateSettingsUI(docJson: JSONObject) {
        // Posted because it touches views and latestHeaders, which belong to the main thread.
        handler.post {
            val headerJson = docJson.optJSONArray("headers")
            latestHeaders = if (headerJson != null) {
                // Reads exactly six entries; a shorter array yields empty strings, which then take
                // the default for that index.
                val serverHeaders = MutableList(6) { i -> headerJson.optString(i, "") }
                defaultHeaders().mapIndexed { index, defaultHeader ->
                    serverHeaders.getOrNull(index)?.takeIf { it.trim().isNotEmpty() } ?: defaultHeader
                }
            } else defaultHeaders()
            applyHeaderLayout()
        }
    }

    /**
     * Returns a power of two that keeps both halved dimensions at or above the target. Example:
     * 1440×640 toward 360×160 goes 1→2→4, then 720/4=180 is below 360, so 4 gives 360×160. A
     * failed bounds decode leaves negative dimensions, giving 1.
     */
    private fun calculateLogoSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        var inSampleSize = 1
        val height = options.outHeight
        val width = options.outWidth
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize.coerceAtLeast(1)
    }

    /**
     * Runs on the executor: it builds a new list off the main thread and swaps it into
     * scheduleData on the main thread. Returns false on a failed request or one without success,
     * keeping the old rows.
     */
    private fun fetchSchedule(): Boolean {
        val todayIndex = getTodayWeekIndex()
        val schedJson = getJsonFromServer("/api/tv/schedules/$boundDeviceId")
        if (schedJson != null && schedJson.optBoolean("success", false)) {
            val schedArray = schedJson.optJSONArray("data")
            val tempList = mutableListOf<ScheduleItem>()

            if (schedArray != null) {
                for (i in 0 until schedArray.length()) {
                    // Entries that are not JSON objects are skipped.
                    val docJson = schedArray.optJSONObject(i) ?: continue
                    var isTodayValid = true
                    val daysJson = docJson.optJSONArray("")
                    // A day array is honoured only with exactly seven entries; a missing entry for
                    // today counts as valid.
                    if (daysJson != null && daysJson.length() == 7) {
                        isTodayValid = daysJson.optBoolean(todayIndex, true)
                    }

                    if (isTodayValid) {
                        tempList.add(
                            ScheduleItem(
                                docJson.optString("startTime", ""),
                                docJson.optString("endTime", ""),
                                docJson.optString("groupName", ""),
                                docJson.optString("remarks", ""),
                                docJson.optString("col5", ""),
                                docJson.optString("col6", ""),
                                docJson.optBoolean("isGray", false)
                            )
                        )
                    }
                }
            }

            // Rows are ordered by start time; a blank start parses to -1 and sorts first, and rows
            // with equal times keep their server order.
            if (tempList.size > 1) {
                tempList.sortWith { a, b ->
                    val sa = parseTimeToSeconds(a.startTime)
                    val sb = parseTimeToSeconds(b.startTime)
                    sa.compareTo(sb)
                }
            }

            // The swap, relayout, redraw and highlight happen together on the main thread, so the
            // board never shows a half-built list.
            handler.post {
                scheduleData.clear()
                scheduleData.addAll(tempList)
                applyHeaderLayout()
                adapter.notifyDataSetChanged()
                checkTimeAndScroll()
            }
            // A successful response with no data array still returns true and empties the board.
            return true
        }
        return false
    }

    // ── OTA 自动更新 ─────────────────────────────────────────────

    private fun checkOTAUpdate() {
        // Sends the current version code and name to the update endpoint. A dialog appears only
        // when the response reports success and hasUpdate, has an apkUrl, and gives a strictly
        // higher versionCode.
        if (isCheckingOta) return
        isCheckingOta = true

        backgroundExecutor.execute {
            try {
                val currentVersionCode = getCurrentVersionCode()
                val currentVersionName = getCurrentVersionName()
                val encodedVersionName = encodeParam(currentVersionName)
                val otaJson = getJsonFromServer(
                    "/api/tv/update?versionCode=$currentVersionCode&versionName=$encodedVersionName"
                )

                if (otaJson == null ||
                    !otaJson.optBoolean("success", false) ||
                    !otaJson.optBoolean("hasUpdate", false)
                ) return@execute

                val data = otaJson.optJSONObject("data") ?: JSONObject()
                val remoteVersionCode = data.optLong("versionCode", 0L)
                val apkUrl = data.optString("apkUrl", "")

                // The remote code is compared again on the device, so an update that is not newer
                // is ignored.
                if (remoteVersionCode <= currentVersionCode || apkUrl.isBlank()) return@execute

                handler.post { showUpdateDialog(data) }
            } catch (e: Throwable) {
                Log.w("MiraRio_OTA", "check update failed", e)
            } finally {
                isCheckingOta = false
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun getCurrentVersionCode(): Long {
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        // longVersionCode exists from API 28; older devices widen the int versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode
        else packageInfo.versionCode.toLong()
    }

    private fun getCurrentVersionName(): String {
        // A null versionName becomes an empty string, which is then URL-encoded as the parameter.
        return packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    }

    @SuppressLint("SetTextI18n")
    private fun showUpdateDialog(data: JSONObject) {
        // No dialog is shown on an activity that is finishing or destroyed.
        if (isFinishing || isDestroyed) return

        // A forced update cannot be dismissed by back or outside touch and has no cancel button.
        val force = data.optBoolean("force", false)
        val apkUrl = data.optString("apkUrl", "")
        if (apkUrl.isBlank()) return

        val releaseNotes = mutableListOf<String>()
        val notesJson = data.optJSONArray("notes")
        if (notesJson != null) {
            for (i in 0 until notesJson.length()) {
                // Blank notes are left out of the message.
                val note = notesJson.optString(i)
                if (note.isNotBlank()) releaseNotes.add(note)
            }
        }

        val versionName = data.optString("versionName", "")
        // Empty when apkSize is missing or not positive, and then that line is omitted.
        val sizeText = formatApkSize(data.optLong("apkSize", 0L))
        val title = data.optString("title", "")
        val message = buildString {
            if (versionName.isNotBlank()) append("").append(versionName).append('\n')
            if (sizeText.isNotBlank()) append("").append(sizeText).append('\n')
            append("\n第一次在本机更新时，可能需要允许「MiraRio TV」安装应用。")
            append("\n授权后返回，系统会自动继续安装。")
            if (releaseNotes.isNotEmpty()) {
                append('\n')
                for (note in releaseNotes) append("").append(note).append('\n')
            }
            append("\n更新失败或取消时，当前版本会继续保留使用。")
        }

        val builder = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> downloadAndInstallApk(apkUrl) }
            .setCancelable(!force)

        if (!force) builder.setNegativeButton(android.R.string.cancel, null)
        builder.show()
    }

    private fun downloadAndInstallApk(apkUrl: String) {
        // The toast shows at once; the download waits for any earlier executor jobs.
        Toast.makeText(this, "开始下载更新...", Toast.LENGTH_LONG).show()

        backgroundExecutor.execute {
            try {
                val apkFile = downloadApk(apkUrl)
                // Installing is posted because it starts activities and may show a dialog.
                handler.post { installApk(apkFile) }
            } catch (e: Throwable) {
                Log.e("MiraRio_OTA", "download update failed", e)
                handler.post { Toast.makeText(this, "更新失败，当前版本已保留", Toast.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * Runs on the executor and returns the saved file, or throws on any failure so
     * downloadAndInstallApk shows the error toast. Any earlier file is deleted first so it cannot
     * be reused.
     */
    private fun downloadApk(apkUrl: String): File {
        val updateDir = File(cacheDir, "")
        if (!updateDir.exists()) updateDir.mkdirs()

        val apkFile = File(updateDir, "mirario-tv-update.apk")
        if (apkFile.exists()) apkFile.delete()

        var urlConnection: HttpURLConnection? = null
        try {
            val url = URL(apkUrl)
            urlConnection = url.openConnection() as HttpURLConnection
            // 15 s to connect and 60 s between reads.
            urlConnection.connectTimeout = 15000
            urlConnection.readTimeout = 60000
            urlConnection.requestMethod = "GET"
            urlConnection.setRequestProperty("Accept", "application/vnd.android.package-archive")
            urlConnection.connect()

            // Any status outside 200–299 fails the download.
            if (urlConnection.responseCode !in 200..299) {
                throw IllegalStateException("apk http status ${urlConnection.responseCode}")
            }

            urlConnection.inputStream.use { input ->
                FileOutputStream(apkFile).use { output -> input.copyTo(output) }
            }

            // A zero-length file counts as a failed download.
            if (!apkFile.exists() || apkFile.length() <= 0L) {
                throw IllegalStateException("apk download empty")
            }
            // getPackageArchiveInfo returns null for a file it cannot parse, which also fails this
            // check; a non-matching file is deleted before throwing.
            val archivePackageName = packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)?.packageName
            if (archivePackageName != packageName) {
                apkFile.delete()
                throw IllegalStateException("apk package mismatch: $archivePackageName")
            }
            return apkFile
        } finally {
            // The connection is closed on both success and failure.
            urlConnection?.disconnect()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun installApk(apkFile: File) {
        try {
            if (!canInstallPackages()) {
                rememberPendingInstall(apkFile)
                showInstallPermissionGuide(apkFile)
                return
            }
            clearPendingInstall()
            launchPackageInstaller(apkFile)
        } catch (e: ActivityNotFoundException) {
            Log.e("MiraRio_OTA", "installer not found", e)
            Toast.makeText(this, "未找到安装器，当前版本已保留", Toast.LENGTH_LONG).show()
        } catch (e: Throwable) {
            Log.e("MiraRio_OTA", "install update failed", e)
            Toast.makeText(this, "更新失败，当前版本已保留", Toast.LENGTH_LONG).show()
        }
    }

    private fun canInstallPackages(): Boolean {
        // Before API 26 there is no per-app install permission, so this is always true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || packageManager.canRequestPackageInstalls()
    }

    private fun rememberPendingInstall(apkFile: File) {
        pendingInstallApkPath = apkFile.absolutePath
        // Persisted so onCreate can restore it after a restart.
        prefs.edit { putString("pending_install_apk_path", pendingInstallApkPath) }
    }

    private fun clearPendingInstall() {
        pendingInstallApkPath = ""
        prefs.edit { remove("pending_install_apk_path") }
        // Also resets the settings flag, so a later resume does nothing.
        isOpeningInstallPermissionSettings = false
    }

    /**
     * Called from onResume. A missing or empty file clears the pending state. With permission the
     * install continues; without it the guide is shown again only after a trip to the settings
     * page, and an ordinary resume does nothing.
     */
    private fun resumePendingApkInstall() {
        val pendingPath = pendingInstallApkPath
        if (pendingPath.isBlank()) return

        val apkFile = File(pendingPath)
        if (!apkFile.exists() || apkFile.length() <= 0L) {
            clearPendingInstall()
            return
        }

        if (canInstallPackages()) {
            Toast.makeText(this, "已开启安装权限，正在继续安装...", Toast.LENGTH_LONG).show()
            installApk(apkFile)
        } else if (isOpeningInstallPermissionSettings) {
            // Cleared before showing the guide, so one return from settings shows it only once.
            isOpeningInstallPermissionSettings = false
            showInstallPermissionGuide(apkFile)
        }
    }

    /**
     * OK saves the path and opens the settings page; Cancel drops the pending install.
     */
    private fun showInstallPermissionGuide(apkFile: File) {
        if (isFinishing || isDestroyed) return

        val message = "为了完成 MiraRio TV 升级，请按下面步骤操作：\n\n" +
            "1. 点击「去开启权限」\n" +
            "2. 在系统页面找到「允许安装应用」\n" +
            "3. 把 MiraRio TV 的开关打开\n" +
            "4. 按遥控器返回键，回到 MiraRio TV\n\n" +
            "返回后会自动继续安装，不需要重新下载。"

        val dialog = AlertDialog.Builder(this)
            .setTitle("需要开启安装权限")
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                rememberPendingInstall(apkFile)
                openInstallPermissionSettings()
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                clearPendingInstall()
                Toast.makeText(this, "已取消本次更新，当前版本可继续使用", Toast.LENGTH_LONG).show()
            }
            .show()

        // The message view and buttons exist only after show(), so their text sizes are set
        // afterwards.
        dialog.findViewById<TextView>(android.R.id.message)?.textSize = 22f
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.textSize = 20f
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.textSize = 20f
    }

    private fun openInstallPermissionSettings() {
        // Set before starting the settings page so the onResume that follows can tell where the
        // user came back from.
        isOpeningInstallPermissionSettings = true
        try {
            // Opens the unknown-sources page for this package; if that fails it falls back to the
            // general security settings.
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                "package:$packageName".toUri()
            ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            startActivity(intent)
        } catch (e: Throwable) {
            Log.w("MiraRio_OTA", "open app install permission settings failed", e)
            try {
                val fallbackIntent = Intent(Settings.ACTION_SECURITY_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(fallbackIntent)
            } catch (fallbackError: Throwable) {
                Log.e("MiraRio_OTA", "open security settings failed", fallbackError)
                // Both pages failed, so the flag is reset and no guide is expected on return.
                isOpeningInstallPermissionSettings = false
                Toast.makeText(this, "无法打开系统权限页，请手动开启安装权限", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun launchPackageInstaller(apkFile: File) {
        // FileProvider throws IllegalArgumentException unless a provider with this authority is
        // declared and its paths include the cache file.
        val apkUri: Uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", apkFile)
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            // Grants the installer read access to the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
        }
        Toast.makeText(this, "下载完成，请确认安装", Toast.LENGTH_LONG).show()
        startActivity(installIntent)
    }

    private fun formatApkSize(bytes: Long): String {
        if (bytes <= 0L) return ""
        // Binary megabytes with Locale.US for a dot separator: 15,728,640 bytes gives "15.0 MB".
        return String.format(Locale.US, "%.1f MB", bytes / 1024.0 / 1024.0)
    }

    // 以周一为 0 的星期索引
    private fun getTodayWeekIndex(): Int {
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so subtracting 2 makes Monday 0, and
        // Sunday's -1 wraps to 6.
        var day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 2
        if (day < 0) day += 7
        return day
    }

    /**
     * Reads H:M:S, where missing or non-numeric parts count as 0: "08:30" gives 30,600 and "8"
     * gives 28,800. Only blank input returns -1, so unreadable text such as "abc" yields 0.
     */
    private fun parseTimeToSeconds(timeStr: String): Int {
        if (timeStr.isBlank()) return -1
        return try {
            val p = timeStr.trim().split(":")
            val h = p.getOrNull(0)?.toIntOrNull() ?: 0
            val m = p.getOrNull(1)?.toIntOrNull() ?: 0
            val s = p.getOrNull(2)?.toIntOrNull() ?: 0
            h * 3600 + m * 60 + s
        } catch (_: Throwable) {
            -1
        }
    }

    private fun checkTimeAndScroll() {
        if (scheduleData.isEmpty()) return
        val cal = Calendar.getInstance()
        // Current time as seconds since midnight on the device clock.
        val nowSeconds = cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND)
        var currentActiveIndex = -1

        for (i in scheduleData.indices) {
            val start = parseTimeToSeconds(scheduleData[i].startTime)
            val end = parseTimeToSeconds(scheduleData[i].endTime)
            // The first row with start ≤ now < end wins. Rows with blank times never match, nor do
            // spans whose end is before the start. Example: 14:05:00 is 50,700, inside 14:00–15:00
            // (50,400 to 54,000).
            if (start != -1 && end != -1 && nowSeconds in start until end) {
                currentActiveIndex = i
                break
            }
        }

        // -1 is passed through when no row is active, and the list then does not scroll.
        adapter.updateActiveIndex(currentActiveIndex)
        if (currentActiveIndex != -1) {
            (recyclerView.layoutManager as LinearLayoutManager)
                .scrollToPositionWithOffset(currentActiveIndex, 0)
        }
    }

    private fun encodeParam(value: String): String {
        // Form encoding, so a space becomes '+'.
        return URLEncoder.encode(value, "UTF-8")
    }

    /**
     * Tries each base URL in order and returns the first HTTP 200 body parsed as JSON. A non-200
     * status or any exception, including invalid JSON, moves on to the next URL, and null means
     * all of them failed. The call blocks for up to 5 s connect plus 5 s read per server, so it
     * belongs on the executor.
     */
    private fun getJsonFromServer(path: String): JSONObject? {
        for (baseUrl in serverBaseUrls) {
            var urlConnection: HttpURLConnection? = null
            try {
                val url = URL("$baseUrl$path")
                urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.connectTimeout = 5000
                urlConnection.readTimeout = 5000
                urlConnection.requestMethod = "GET"
                urlConnection.setRequestProperty("Accept", "application/json")

                if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                    val res = urlConnection.inputStream.bufferedReader().use { it.readText() }
                    return JSONObject(res)
                }
            } catch (e: Throwable) {
                Log.w("MiraRio_API", path, e)
            } finally {
                urlConnection?.disconnect()
            }
        }
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        // The timer thread stops, so no hourly refresh is posted after this.
        healthTimer.cancel()
        handler.removeCallbacks(localUiTickRunnable)
        handler.removeCallbacks(versionCheckRunnable)
        handler.removeCallbacks(networkHealerRunnable)
        // A null token removes every pending callback and message on this handler, including the
        // delayed installs, refreshes and splash fades.
        handler.removeCallbacksAndMessages(null)
        // shutdownNow interrupts the running job and drops queued ones.
        backgroundExecutor.shutdownNow()
        try { mqttClient?.disconnect() } catch (_: Throwable) {}
    }
}
