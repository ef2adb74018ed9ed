/*
 * Checks the schedule board of a TV bound to D1 against a fake board server. It covers what a
 * first sync shows, which columns and rows appear and how they are marked, and that a
 * settings-version change refetches only settings. It also covers how a failed refresh is retried,
 * what an unbind does, and when the recovery toast appears. Each test starts from boardServer with
 * three schedule rows swapped in, launches through synced, and drives time with waitFor or idleFor
 * on the main looper. Closing the server after each test also tears down every launched activity.
 */
package com.mirario.tv

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BoardTest {
    /**
     * Turns Calendar's Sunday=1..Saturday=7 into a Monday-first index: Monday 2 gives (2+5)%7 = 0,
     * Saturday 7 gives 5, Sunday 1 gives 6.
     */
    private val today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7
    /**
     * Seven day flags with only today's off, so the "Not today" row is scheduled on every day but
     * the one the test runs on.
     */
    private val notToday = List(7) { it != today }
    private val server = boardServer().apply {
        // Rows are listed out of order; the board is expected to hide "Not today", put "All day"
        // (00:00) before "Late" (24:00), and grey "Late", which carries isGray.
        json["/api/tv/schedules/D1"] = """{"success":true,"data":[
            {"startTime":"24:00","endTime":"25:00","groupName":"Late","col6":"c6","isGray":true},
            {"startTime":"10:00","endTime":"11:00","groupName":"Not today","remarks":"r","col5":"c5","":$notToday},
            {"startTime":"00:00","endTime":"24:00","groupName":"All day","remarks":"r","":${List(7) { true }}}]}"""
    }

    @After
    fun tearDown() = server.close()

    /**
     * Only the rows the RecyclerView has laid out as children, each a ViewGroup of cells.
     */
    private fun MainActivity.rows(): List<ViewGroup> =
        findViewById<RecyclerView>(R.id.rv_schedule_list).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) as ViewGroup } }

    private fun ViewGroup.cell(i: Int) = getChildAt(i) as TextView

    @Test
    fun syncShowsNameHeadersLogoAndTodaysRowsByStartTime() {
        val activity = server.synced()
        // synced waits only for the sync line; the rows can be bound on a later looper pass.
        waitFor("the rows") { activity.rows().isNotEmpty() }
        assertEquals("Hall 1", activity.text(R.id.tv_device_info))
        assertEquals(listOf("Start", "End", "Group"), listOf(R.id.tv_header_1, R.id.tv_header_2, R.id.tv_header_3).map { activity.text(it) })
        waitFor("the logo") { activity.findViewById<ImageView>(R.id.iv_track_logo).drawable != null }
        assertEquals(listOf("All day", "Late"), activity.rows().map { it.cell(2).text.toString() })
        // The sync line ends in an HH:mm:ss time.
        assertTrue(Regex("数据同步于：\\d\\d:\\d\\d:\\d\\d").matches(activity.text(R.id.tv_sync_time)))
    }

    @Test
    fun displayShowsOnlyFilledColumnsAndMarksCurrentAndGreyRows() {
        val activity = server.synced()
        waitFor("the rows") { activity.rows().isNotEmpty() }
        // The header line is the parent of the first header, so its six children line up with a
        // row's six cells.
        val headers = activity.findViewById<TextView>(R.id.tv_header_1).parent as ViewGroup
        val (allDay, late) = activity.rows()
        for (line in listOf(headers, allDay, late)) {
            // Column five is hidden everywhere: only "Not today", which is not shown, fills col5,
            // while remarks and col6 each come from a shown row.
            assertEquals(listOf(true, true, true, true, false, true), (0 until 6).map { line.getChildAt(it).visibility == View.VISIBLE })
            // A hidden column gets weight 0; the visible ones keep these shares.
            assertEquals(listOf(15f, 15f, 44f, 14f, 0f, 12f), (0 until 6).map { (line.getChildAt(it).layoutParams as LinearLayout.LayoutParams).weight })
        }
        // "All day" spans 00:00 to 24:00, so it is the current row; "Late" is the greyed one, also
        // checked through its group cell's text colour.
        assertEquals(0xFF8B0000.toInt(), (allDay.background as ColorDrawable).color)
        assertEquals(0xFF222222.toInt(), (late.background as ColorDrawable).color)
        assertEquals(0xFF666666.toInt(), late.cell(2).currentTextColor)
    }

    @Test
    fun changedSettingsVersionAloneFetchesSettingsAgain() {
        val activity = server.synced()
        val schedules = server.count("/api/tv/schedules/D1")
        server.json["/api/tv/settings-lite/D1"] = """{"success":true,"data":{"headers":["From","To","Team","","",""]}}"""
        // Only settingsVersion moves, to s2 (dataVersion follows it); scheduleVersion stays v1, so
        // the schedule request count must not change.
        server.json["/api/tv/version/D1"] = versions("s2")
        // Moves the app clock a minute ahead so that a version check comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        waitFor("the new headers") { activity.text(R.id.tv_header_1) == "From" }
        assertEquals(schedules, server.count("/api/tv/schedules/D1"))
    }

    @Test
    fun failedRefreshIsRetriedSilentlyUntilItSucceeds() {
        // With no entry for this path the server answers 404, so the first sync fails.
        server.json.remove("/api/tv/device/D1")
        val activity = server.launch("D1").get()
        val syncLine = activity.findViewById<TextView>(R.id.tv_sync_time)
        // Two requests prove a retry; meanwhile the sync line stays empty and takes the error
        // colour.
        waitFor("the retry") { server.count("/api/tv/device/D1") >= 2 }
        assertEquals("", syncLine.text.toString())
        assertEquals(0xFFFF0000.toInt(), syncLine.currentTextColor)
        server.json["/api/tv/device/D1"] = """{"success":true,"data":{"deviceName":"Hall 1"}}"""
        waitFor("the sync line") { syncLine.text.startsWith("数据同步于：") }
        assertEquals(0xFFFFFFFF.toInt(), syncLine.currentTextColor)
        val asked = server.count("/api/tv/device/D1")
        // Thirty seconds of app time, plus a real second for any request in flight, must bring no
        // further device request once a sync has succeeded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        Thread.sleep(1000)
        assertEquals(asked, server.count("/api/tv/device/D1"))
    }

    @Test
    fun deviceUnboundByTheServerGoesBackToPairing() {
        val activity = server.synced()
        // The device endpoint now reports failure; pausing and resuming the last launched activity
        // makes it sync again and see this.
        server.json["/api/tv/device/D1"] = """{"success":false}"""
        server.launched.last().pause().resume()
        waitFor("the pairing code") { activity.text(R.id.tv_pairing_code) == "123456" }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_pairing_overlay).visibility)
        assertFalse(prefs().contains("bound_device_id"))
        assertTrue(activity.rows().isEmpty())
    }

    @Test
    fun fourthLaunchWithinThreeMinutesShowsTheRecoveryToast() {
        // All four launches happen within one test, well inside three minutes; only the fourth may
        // show the toast.
        repeat(3) {
            server.synced()
            assertFalse(ShadowToast.showedToast("系统自愈中：正在恢复..."))
        }
        server.synced()
        assertTrue(ShadowToast.showedToast("系统自愈中：正在恢复..."))
    }

}
