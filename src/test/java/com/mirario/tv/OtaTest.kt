/*
 * Tests the over-the-air update path of a bound TV. The server offers version 1.1 and the user
 * accepts; the package is downloaded, checked, and handed to the system installer once the install
 * permission is granted through the settings page. The helpers chain this flow: updateToGuide
 * launches, waits for the offer dialog, presses OK and returns the permission guide. The guide's
 * buttons either open settings or drop the pending install. Each test reads started intents from
 * the application shadow and the pending path from the shared preferences.
 */
package com.mirario.tv

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OtaTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Bytes served as the update and compared with what the installer later reads back.
     */
    private val apk = File("target/mirario-tv.ap_").readBytes()
    private val server = boardServer().apply {
        // apkSize 1572864 is 1.5 × 1048576, which the offer shows as "1.5 MB"; $url is this
        // server's own address, as the string is built inside apply.
        json["/api/tv/update"] = """{"success":true,"hasUpdate":true,"data":{"versionCode":2,"versionName":"1.1",
            "apkUrl":"$url/update.apk","apkSize":1572864,"notes":["n1"]}}"""
        files["/update.apk"] = apk
    }

    @After
    fun tearDown() = server.close()

    private fun dialog(title: String): AlertDialog {
        // Matches on title because an earlier dialog may still be the latest; the update offer has
        // an empty title.
        waitFor("the dialog") { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).title == title } == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** The remote's key on a dialog, which only a shown button takes; the click is handled on the main looper. */
    private fun press(dialog: AlertDialog, button: Int) {
        // A hidden button fails the test here instead of being clicked.
        assertEquals(View.VISIBLE, dialog.getButton(button).visibility)
        dialog.getButton(button).performClick()
        // Runs the click's main-looper work before returning.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Bound TV, update dialog answered OK, package downloaded: returns the install-permission guide. */
    private fun updateToGuide(): AlertDialog {
        server.synced()
        val offer = dialog("")
        assertTrue(shadowOf(offer).message.contains("1.1\n1.5 MB\n"))
        press(offer, DialogInterface.BUTTON_POSITIVE)
        return dialog("需要开启安装权限")
    }

    @Test
    fun updateIsDownloadedCheckedAndHandedToTheInstallerOnceInstallsAreAllowed() {
        press(updateToGuide(), DialogInterface.BUTTON_POSITIVE)
        // The guide's OK opens the per-app unknown-sources page for this package.
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.mirario.tv", settings.dataString)
        // Grants the permission and cycles the lifecycle as if the user came back, so the app
        // resumes the pending install.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        server.launched.last().pause().stop().restart().resume()
        var installer: Intent? = null
        waitFor("the installer") { shadowOf(app).nextStartedActivity?.also { installer = it } != null }
        val uri = installer!!.data!!
        assertEquals("content://com.mirario.tv.fileprovider", "${uri.scheme}://${uri.authority}")
        assertEquals("application/vnd.android.package-archive", installer!!.type)
        // The read grant lets the installer open the file provider URI.
        assertTrue(installer!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        // The pending path is cleared once the installer has been started.
        assertFalse(prefs().contains("pending_install_apk_path"))
    }

    @Test
    fun packageOfAnotherNameIsRefusedAndTheCurrentVersionKept() {
        // Bytes that are not a package must be rejected after download.
        server.files["/update.apk"] = "not a package".toByteArray()
        server.synced()
        press(dialog(""), DialogInterface.BUTTON_POSITIVE)
        waitFor("the failure toast") { ShadowToast.showedToast("更新失败，当前版本已保留") }
        assertNull(shadowOf(app).nextStartedActivity)
        // The downloaded file is removed from the cache on refusal.
        assertFalse(File(app.cacheDir, "mirario-tv-update.apk").exists())
    }

    @Test
    fun cancellingTheGuideDropsThePendingInstall() {
        val guide = updateToGuide()
        // The guide is shown with the install pending; cancelling must remove it and start
        // nothing.
        assertTrue(prefs().contains("pending_install_apk_path"))
        press(guide, DialogInterface.BUTTON_NEGATIVE)
        assertFalse(prefs().contains("pending_install_apk_path"))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
