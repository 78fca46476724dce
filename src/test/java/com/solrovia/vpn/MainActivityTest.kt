/*
 * Drives MainActivity under Robolectric against a FakePanel that each test instance starts on a
 * local port, checking what the screen shows, which requests reach the panel and what ends up in
 * Prefs. Each test seeds the token through launch before the activity is built. Panel calls finish
 * on background threads and post back to the main looper, so checks wait with waitFor, which keeps
 * idling that looper. Replies are swapped per path with panel.on before the step that sends the
 * request. Views are found by visible text, hints and click listeners, so changed wording breaks
 * these tests.
 */
package com.solrovia.vpn

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.solrovia.vpn.FakePanel.Companion.waitFor
import com.solrovia.vpn.storage.Prefs
import com.solrovia.vpn.vpn.BfmVpnService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Built per test instance; its constructor points the app at the local server through two
     * system properties, so it must exist before any activity is launched, and tearDown stops it
     * and clears them.
     */
    private val panel = FakePanel()
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)

    @After fun tearDown() = panel.close()

    /**
     * A null token starts the activity signed out; setup() runs it through create, start and
     * resume, so its first screen exists on return.
     */
    private fun launch(token: String? = "tok-1"): Activity {
        prefs.token = token
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun Activity.field(hint: String) = views().first { it is EditText && it.hint == hint } as EditText
    /**
     * Server rows are the clickable TextViews that are not Buttons, which keeps Sign in, Connect
     * and the other buttons out of the list.
     */
    private fun Activity.rows() = views().filter { it is TextView && it !is Button && it.hasOnClickListeners() }.map { (it as TextView).text.toString() }
    private fun Activity.shows(text: String) = texts().any { text in it }

    @Test fun signInWithPasswordSavesTheTokenAndReportsTheDevice() {
        val main = launch(null)
        main.field("Username").setText("ana")
        main.field("Password").setText("pässword")
        main.click("Sign in")
        // Rows only appear once both the login and the servers call have answered, so the wait
        // covers both round trips.
        waitFor { main.rows().isNotEmpty() }
        val login = JSONObject(panel.bodies("api/login.php").single())
        assertEquals("ana", login.getString("username"))
        assertEquals("pässword", login.getString("password"))
        assertTrue(login.has("device_uuid"))
        assertEquals("tok-1", prefs.token)
        assertEquals("ana", prefs.username)
        // The device report arrives on its own request, possibly after the rows, so it needs a
        // separate wait.
        waitFor { panel.bodies("api/device_info.php").isNotEmpty() }
        assertEquals("Bearer tok-1", panel.requests.first { it.path == "api/servers.php" }.headers["Authorization"])
    }

    @Test fun signInErrorsShowAndSendNothingForAnEmptyField() {
        val main = launch(null)
        main.field("Username").setText("ana")
        main.click("Sign in")
        // With the password empty the message shows at once and no login request is sent, so no
        // wait is needed.
        assertTrue(main.shows("Enter your username and password."))
        assertTrue(panel.bodies("api/login.php").isEmpty())
        // The 401 body's error text must reach the screen, which relies on the OkHttp URL stack
        // that FakePanel installs.
        panel.on("api/login.php", 401, """{"error":"invalid_credentials"}""")
        main.field("Password").setText("wrong")
        main.click("Sign in")
        waitFor { main.shows("invalid_credentials") }
        assertNull(prefs.token)
    }

    @Test fun pairingCodeSignsInOnceApprovedOrClearsWhenExpired() {
        panel.on("api/pair_start.php", 200, """{"code":"AB12CD","expires_in_seconds":600}""")
        panel.on("api/pair_status.php", 200, """{"status":"pending"}""")
        // With queued = true this reply waits behind "pending": the first poll gets pending, and
        // every later poll gets approved, since the last reply stays.
        panel.on("api/pair_status.php", 200, """{"status":"approved","token":"tok-tv","user_id":4,"username":"tv"}""", queued = true)
        val main = launch(null)
        main.click("Sign in with a code")
        waitFor { main.shows("AB12CD") }
        assertEquals("AB12CD", prefs.pairingCode)
        waitFor(15) { prefs.token == "tok-tv" && main.rows().isNotEmpty() }
        // Exactly two polls, pending then approved, show that polling stops once the sign-in is
        // approved.
        assertEquals(2, panel.bodies("api/pair_status.php").size)
        assertEquals("AB12CD", JSONObject(panel.bodies("api/pair_status.php").last()).getString("code"))

        // Without queued the old queue is cleared, so every poll from here on answers expired.
        panel.on("api/pair_status.php", 200, """{"status":"expired"}""")
        val again = launch(null)
        again.click("Sign in with a code")
        waitFor(10) { again.shows("expired") }
        assertNull(prefs.pairingCode)
    }

    @Test fun serversAreSortedSelectedAndStarred() {
        val main = launch()
        waitFor { main.rows().isNotEmpty() }
        // Zurich comes first as the only streaming server, then DE before US; Bonn, with no city,
        // sorts ahead of Berlin. Austin's star comes from the panel's is_favorite.
        assertEquals(listOf("C Zurich · Zurich · Streaming", "D Bonn", "D Berlin · Berlin", "★ U Austin · Austin"), main.rows())
        main.click("D Berlin · Berlin")
        assertEquals(1, prefs.selectedServerId)
        main.views().first { it is TextView && it.text == "D Bonn" }.performLongClick()
        // Only Bonn is saved, so Austin's star from the panel is not part of the stored set.
        assertEquals(setOf(4), prefs.favourites())
        assertTrue("★ D Bonn" in main.rows())
    }

    @Test fun connectStatusAndDisconnectThroughTheService() {
        val main = launch()
        waitFor { main.rows().isNotEmpty() }
        // On launch the activity first asks the service for its status.
        assertEquals(BfmVpnService.ACTION_QUERY_STATUS, shadowOf(app).nextStartedService.action)
        main.click("Connect")
        // Answers the activity that Connect started for a result with RESULT_OK, after which the
        // connect intent goes to the service.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        val intent = shadowOf(app).nextStartedService
        assertEquals(BfmVpnService.ACTION_CONNECT, intent.action)
        // Server 2 is Zurich, sent though no row was clicked.
        assertEquals(2, intent.getIntExtra(BfmVpnService.EXTRA_SERVER_ID, 0))
        // Robolectric records started services without running them, so the test builds the
        // service from the captured intent and delivers each command itself with a rising startId.
        val service = Robolectric.buildService(BfmVpnService::class.java, intent).create()
        service.startCommand(0, 1)
        waitFor { main.shows("VPN Connected") }
        assertTrue(main.shows("Zurich"))
        // This address is the reply FakePanel gives on its ip path.
        waitFor { main.shows("IP 198.51.100.9") }
        main.click("Disconnect")
        val stop = shadowOf(app).nextStartedService
        assertEquals(BfmVpnService.ACTION_DISCONNECT, stop.action)
        service.withIntent(stop).startCommand(0, 2)
        waitFor { main.shows("Disconnected") && main.texts().contains("Connect") }
        // After the stop command the disconnect is reported to the panel on a background call.
        waitFor { panel.bodies("api/disconnect.php").isNotEmpty() }
        service.destroy()
    }

    @Test fun expiredSessionReturnsToSignIn() {
        val main = launch()
        // The broadcast is limited to the app's package and carries the message the screen must
        // show.
        main.sendBroadcast(Intent(BfmVpnService.ACTION_SESSION_EXPIRED).setPackage(main.packageName)
            .putExtra(BfmVpnService.EXTRA_SESSION_MESSAGE, "Session expired — please sign in again."))
        waitFor { main.shows("please sign in again") && main.texts().contains("Sign in") }

        // A 401 on the server list must sign the user out and clear the stored token, as the next
        // lines check.
        panel.on("api/servers.php", 401, """{"error":"token_revoked"}""")
        val other = launch()
        waitFor { other.shows("token_revoked") && other.texts().contains("Sign in") }
        assertNull(prefs.token)
    }

    @Test fun splitTunnellingAndSmallPacketsAreSaved() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Registers a launcher app with the package manager so it appears in the picker's list by
        // its label.
        shadowOf(app.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
            nonLocalizedLabel = "Tv Player"
            activityInfo = ActivityInfo().apply { packageName = "com.example.tv"; name = "Main" }
        })
        val main = launch()
        main.click("Apps outside the VPN")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Finds the row by label rather than by index, as other launcher apps may be listed.
        val position = (0 until dialog.listView.adapter.count).first { dialog.listView.adapter.getItem(it) == "Tv Player" }
        dialog.listView.performItemClick(null, position, 0)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs what the positive button posted, so the saved set can be read next.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(setOf("com.example.tv"), prefs.bypassPackages())
        (main.views().first { it is Switch } as Switch).isChecked = true
        assertTrue(prefs.wireGuardSmallPackets)
    }

    @Test fun healthCheckAndDiagnosticReport() {
        panel.on("api/pia_health.php", 200, """{"ok":true,"status":"healthy","account_label":"Home","message":"All good"}""")
        panel.on("api/diagnostic_report.php", 200, """{"diagnostic_id":42}""")
        val main = launch()
        waitFor { main.rows().isNotEmpty() }
        main.click("Check service")
        waitFor { main.shows("All good · Home") }
        main.click("Send report")
        waitFor { main.shows("Report #42 sent") }
        val report = JSONObject(panel.bodies("api/diagnostic_report.php").single())
        // Server 2 and a disconnected status are expected because nothing was selected or
        // connected in this test.
        assertEquals(2, report.getInt("server_id"))
        assertEquals(BuildConfig.VERSION_NAME, report.getString("app_version"))
        assertEquals("VPN Disconnected", report.getString("status"))
    }

    @Test fun updatePromptLaterIsRemembered() {
        panel.on("api/app_config.php", 200, """{"current_version":"9.9","update_url":"https://example.com/a.apk","update_message":"New build"}""")
        launch()
        // The update dialog is shown only after the config reply arrives, hence the wait.
        waitFor { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("New build", dialog.findViewById<TextView>(android.R.id.message)?.text.toString())
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("9.9", prefs.dismissedUpdateVersion)
        // Clears the recorded dialogs so that any dialog from the second launch would be seen.
        ShadowDialog.reset()
        launch()
        Thread.sleep(500)
        // Once the second config request has been made, no prompt must appear for the version
        // dismissed with Later.
        waitFor { panel.bodies("api/app_config.php").size == 2 }
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test fun notificationPermissionIsAskedOnce() {
        val first = launch()
        // The first launch asks only for the notification permission.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(first).lastRequestedPermission.requestedPermissions.toList())
        val second = launch()
        // The second launch makes no request, so the first request is remembered across launches.
        assertNull(shadowOf(second).lastRequestedPermission)
    }

    /**
     * Native graphics mode makes draw() paint real pixels into the bitmap.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun headerViewsDraw() {
        val main = launch()
        val drawn = main.views().filter { it is PremiumHeroBackdropView || it is LuxeSparklineView }.map { view ->
            Bitmap.createBitmap(400, 150, Bitmap.Config.ARGB_8888).also { bitmap ->
                view.layout(0, 0, 400, 150)
                view.draw(Canvas(bitmap))
            }
        }
        // Exactly two header views are on the screen.
        assertEquals(2, drawn.size)
        // Each bitmap must hold at least one non-zero pixel; a fresh ARGB_8888 bitmap is all zero.
        drawn.forEach { bitmap -> assertTrue((0 until 150).any { y -> (0 until 400).any { x -> bitmap.getPixel(x, y) != 0 } }) }
        val scenes = (1..4).map { mode ->
            Bitmap.createBitmap(400, 150, Bitmap.Config.ARGB_8888).also { PremiumHeroBackdropView(main, mode, 0xFF28E7D0.toInt()).apply { layout(0, 0, 400, 150) }.draw(Canvas(it)) }
        }
        // Modes 1 to 4 must each draw a different picture: six pairwise comparisons.
        for (i in 0 until 4) for (j in i + 1 until 4) assertFalse(scenes[i].sameAs(scenes[j]))
    }
}
