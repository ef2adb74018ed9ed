/*
 * Runs the real MainActivity in a Robolectric television configuration as an interactive session.
 * A single loop advances the main looper by the wall-clock time elapsed since its previous pass.
 * Each 50 ms pass reports new toasts, prints the rendered screen when its text changes, applies at
 * most one queued remote key to the showing dialog, and takes one started activity. It answers the
 * settings and installer intents itself. Settings are written before the activity is built, so its
 * first start already uses the given server and broker.
 */
package com.mirario.tv

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * The start, not a test (start.sh runs it): MainActivity under Robolectric as the system would start it,
 * pointed at the board server -Dmirario.server and the broker -Dmirario.broker. It keeps the main looper
 * going in real time and prints the screen whenever it changes, reads the remote's keys (ok, cancel,
 * back) as typed lines, and plays the system's part: the settings page that allows installs from this
 * app, and the package installer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-television")
class Launcher {
    /**
     * Application whose shadow yields started activities and whose package manager and content
     * resolver stand in for the system.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        // commit, not apply, so the values are stored before setup() creates the activity.
        prefs().edit()
            .putString("server_base_url", System.getProperty("mirario.server"))
            .putString("mqtt_broker", System.getProperty("mirario.broker")).commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val keys = LinkedBlockingQueue<String>()
        // Standard input is read on a daemon thread, so the loop never blocks on it and the JVM
        // can exit; readLine returns null at end of input, which ends the sequence.
        thread(isDaemon = true) { generateSequence(::readLine).forEach { keys.put(it.trim()) } }
        val looper = shadowOf(Looper.getMainLooper())
        var shown = ""
        var toasts = 0
        // Time of the previous pass, so each idleFor covers exactly the time that really passed.
        var last = System.nanoTime()
        while (true) {
            Thread.sleep(50)
            val now = System.nanoTime()
            // A pass that really took 53 ms moves the app's clock 53 ms, keeping its timers in
            // step with the wall clock.
            looper.idleFor(Duration.ofNanos(now - last))
            last = now
            // Comparing counts catches each new toast once, even when its text repeats an earlier
            // one.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount()
                println("toast: ${ShadowToast.getTextOfLatestToast()}")
            }
            val screen = screen(controller.get())
            // Printing only on change keeps an idle board from flooding the output.
            if (screen != shown) println("---- screen\n$screen").also { shown = screen }
            // poll does not wait; at most one key is handled per pass.
            keys.poll()?.let { press(it) }
            // nextStartedActivity removes the intent it returns, so each is handled once; with
            // none, the pass ends here.
            val intent = shadowOf(app).nextStartedActivity ?: continue
            println("intent: $intent")
            if (intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
                println("system: installs from this app allowed; back to the app")
                shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                // The lifecycle is cycled as if the user came back from the settings page, so the
                // app sees the new permission on resume.
                controller.pause().stop().restart().resume()
            } else if (intent.type == "application/vnd.android.package-archive") {
                // Reads the whole package through the content URI, as an installer would, which
                // shows the read grant works.
                val size = app.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes().size }
                println("installer: read $size bytes of the package from ${intent.data}")
            }
        }
    }

    /**
     * The latest dialog only while it is still showing; a dismissed one counts as none.
     */
    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    private fun press(key: String) {
        // A key with no dialog to take it is reported and dropped.
        val dialog = dialog() ?: return println("remote: no dialog for '$key'")
        when (key) {
            "ok" -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            "cancel" -> dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            "back" -> dialog.onBackPressed()
            else -> println("remote: ok, cancel or back")
        }
    }

    /**
     * Text form of the screen: exactly one of splash, pairing overlay or board, in that priority,
     * followed by any showing dialog.
     */
    private fun screen(activity: MainActivity): String = buildString {
        fun <T : View> view(id: Int) = activity.findViewById<T>(id)
        // Only visible cells, joined by " | ", so hidden columns leave no gap.
        fun cells(row: ViewGroup) = (0 until row.childCount).map { row.getChildAt(it) }
            .filter { it.visibility == View.VISIBLE }.joinToString(" | ") { (it as TextView).text }
        when {
            view<View>(R.id.layout_splash_screen).visibility == View.VISIBLE -> appendLine("[splash screen]")
            view<View>(R.id.layout_pairing_overlay).visibility == View.VISIBLE ->
                appendLine("pairing: ${view<TextView>(R.id.tv_pairing_code).text}")
            else -> {
                appendLine("logo: ${if (view<ImageView>(R.id.iv_track_logo).drawable != null) "image" else "none"}")
                appendLine("device: ${view<TextView>(R.id.tv_device_info).text}")
                appendLine("headers: ${cells(view<TextView>(R.id.tv_header_1).parent as ViewGroup)}")
                val rows = view<RecyclerView>(R.id.rv_schedule_list)
                for (i in 0 until rows.childCount) {
                    val row = rows.getChildAt(i) as ViewGroup
                    // Marks a row by the colours BoardTest asserts: the current row's background
                    // first, else the grey text of its first cell.
                    val mark = when {
                        (row.background as? ColorDrawable)?.color == 0xFF8B0000.toInt() -> "now  "
                        (row.getChildAt(0) as TextView).currentTextColor == 0xFF666666.toInt() -> "grey "
                        else -> "     "
                    }
                    appendLine("$mark${cells(row)}")
                }
                appendLine("sync: ${view<TextView>(R.id.tv_sync_time).text}")
            }
        }
        dialog()?.let { d ->
            val buttons = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)
                .mapNotNull { d.getButton(it)?.takeIf { b -> b.visibility == View.VISIBLE }?.text }
            append("dialog: ${shadowOf(d).title}\n${shadowOf(d).message}\nbuttons: $buttons\n")
        }
    }
}
