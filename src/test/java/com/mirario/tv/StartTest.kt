/*
 * Covers start-up before any board is shown. It checks the screen-on flag and startup toast,
 * pairing for an unbound TV, recovery by hardware id, binding through the shown code, the retry
 * after a bad code, and the restart done by the app's crash handler. Every launch is unbound, and
 * check_bind answers failure unless a test changes it. The pairing screen therefore stays until a
 * test lets the server bind the TV.
 */
package com.mirario.tv

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val server = boardServer().apply { json["/api/tv/check_bind"] = """{"success":false}""" }
    /**
     * The default handler from before the app installs its own; restoring it after each test keeps
     * later tests from running under the app's handler.
     */
    private val crashHandler = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)
        server.close()
    }

    private fun MainActivity.pairingCode() = text(R.id.tv_pairing_code)
    private fun MainActivity.overlay() = findViewById<View>(R.id.layout_pairing_overlay).visibility

    @Test
    fun startKeepsTheScreenOnAndShowsPairingForAnUnboundTv() {
        val activity = server.launch().get()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals("MiraRio 大屏系统启动中...", ShadowToast.getTextOfLatestToast())
        waitFor("the pairing code") { activity.pairingCode() == "123456" }
        assertEquals(View.VISIBLE, activity.overlay())
    }

    @Test
    fun uncaughtExceptionStartsMainActivityAgainAsNewClearedTask() {
        val activity = server.launch().get()
        // Calls the handler directly instead of throwing, so the test keeps running and can read
        // the intent it starts.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException())
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component?.className)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Masks out other flags; both NEW_TASK and CLEAR_TASK must be set.
        assertEquals(flags, restart.flags and flags)
    }

    @Test
    fun knownHardwareIdGoesStraightToTheBoard() {
        // Fixes the hardware id the app sends; recover then answers with D1.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "hw-42")
        server.json["/api/tv/recover"] = """{"success":true,"deviceId":"D1"}"""
        val activity = server.launch().get()
        waitFor("the board of D1") { server.count("/api/tv/device/D1") > 0 }
        // The id travels as a query parameter, which asked keeps because it logs full URIs.
        assertTrue(server.asked.contains("/api/tv/recover?hardwareId=hw-42"))
        assertEquals("D1", prefs().getString("bound_device_id", ""))
        assertEquals(View.GONE, activity.overlay())
        // No code is requested when recovery succeeds.
        assertEquals(0, server.count("/api/tv/get_code"))
    }

    @Test
    fun shownCodeBoundByTheServerLeavesPairing() {
        val activity = server.launch().get()
        waitFor("the pairing code") { activity.pairingCode() == "123456" }
        // The app asks check_bind with the shown code; while the server says no, the overlay
        // stays.
        waitFor("a bind check") { server.count("/api/tv/check_bind?code=123456") > 0 }
        assertEquals(View.VISIBLE, activity.overlay())
        // Once the answer turns to success, the next check binds D1.
        server.json["/api/tv/check_bind"] = """{"success":true,"deviceId":"D1"}"""
        waitFor("the overlay to go") { activity.overlay() == View.GONE }
        assertEquals("D1", prefs().getString("bound_device_id", ""))
    }

    @Test
    fun codeOfAnotherLengthShowsTheErrorAndAsksAgainAfterTenSeconds() {
        // Five digits instead of six.
        server.json["/api/tv/get_code"] = """{"success":true,"code":"12345"}"""
        val activity = server.launch().get()
        waitFor("the error text") { activity.pairingCode() == "?????????????" }
        val asked = server.count("/api/tv/get_code")
        // waitFor advances up to 300 × 100 ms = 30 s of app time, enough for a request made ten
        // seconds later.
        waitFor("a second code request") { server.count("/api/tv/get_code") > asked }
    }
}
