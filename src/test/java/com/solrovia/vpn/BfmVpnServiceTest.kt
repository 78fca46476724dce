/*
 * Drives BfmVpnService under Robolectric against FakePanel, whose default answers let a connect
 * reach a running WireGuard tunnel. start passes intents through onStartCommand to one service per
 * test, creating it on first use. The checks read the status codes the service broadcasts, the
 * requests and bodies the panel recorded, and the GoBackend's tunnel state and config, reached
 * through private members. Most of the work happens on the service's own threads, so tests poll
 * with waitFor, and tearDown destroys the service before closing the panel.
 */
package com.solrovia.vpn

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import com.solrovia.vpn.debug.RemoteDebug
import java.net.URLDecoder
import org.junit.Assert.assertNull
import org.robolectric.shadows.ShadowVpnService
import com.solrovia.vpn.FakePanel.Companion.waitFor
import com.solrovia.vpn.storage.Prefs
import com.solrovia.vpn.vpn.BfmVpnService
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class BfmVpnServiceTest {
    private val panel = FakePanel()
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    private var controller: ServiceController<BfmVpnService>? = null

    @After fun tearDown() {
        controller?.destroy()
        panel.close()
    }

    /**
     * A null action delivers a null intent to onStartCommand, as a restarted service receives.
     */
    private fun start(action: String?, extras: Intent.() -> Unit = {}): BfmVpnService {
        val intent = action?.let { Intent(app, BfmVpnService::class.java).setAction(it).apply(extras) }
        // Reuses the controller, so later calls within a test reach the same service and its
        // state.
        val c = controller ?: Robolectric.buildService(BfmVpnService::class.java, intent).create().also { controller = it }
        c.get().onStartCommand(intent, 0, 1)
        return c.get()
    }

    private fun connect(serverId: Int = 1, serverName: String = "Berlin") = start(BfmVpnService.ACTION_CONNECT) {
        putExtra(BfmVpnService.EXTRA_TOKEN, "tok-1")
        putExtra(BfmVpnService.EXTRA_SERVER_ID, serverId)
        putExtra(BfmVpnService.EXTRA_SERVER_NAME, serverName)
    }

    /**
     * getBackend and tunnel are private, so they are reached through reflection.
     */
    private fun backend(service: BfmVpnService) = BfmVpnService::class.java.getDeclaredMethod("getBackend").apply { isAccessible = true }.invoke(service) as GoBackend
    private fun tunnel(service: BfmVpnService) = BfmVpnService::class.java.getDeclaredField("tunnel").apply { isAccessible = true }.get(service) as Tunnel

    /**
     * Collects status codes in broadcast order; 99 marks a status broadcast without a code.
     */
    private fun statuses() = shadowOf(app).broadcastIntents.filter { it.action == BfmVpnService.ACTION_NATIVE_STATUS }.map { it.getIntExtra(BfmVpnService.EXTRA_NATIVE_CODE, 99) }

    @Test fun connectProvisionsAndBringsTheTunnelUp() {
        // Saved before the connect so that the tunnel config includes them; the check below
        // expects them sorted and joined with ", ".
        prefs.setBypassPackages(setOf("com.example.tv", "com.example.bank"))
        val service = connect()
        waitFor { 1 in statuses() }
        val provision = JSONObject(panel.bodies("api/wireguard.php").single())
        assertEquals(1, provision.getInt("server_id"))
        // The service generates its own key pair, and the public key it sends decodes to 32 bytes.
        assertEquals(32, Base64.getDecoder().decode(provision.getString("pubkey")).size)
        assertEquals(listOf("""{"server_id":1}"""), panel.bodies("api/connect.php"))
        val config = backend(service).getConfig(tunnel(service))
        assertEquals(Tunnel.State.UP, backend(service).getState(tunnel(service)))
        // 1420 is the MTU when small packets are off.
        assertEquals("1420", config.getInterface()["MTU"])
        assertEquals("com.example.bank, com.example.tv", config.getInterface()["ExcludedApplications"])
        assertEquals("192.0.2.7:1337", config.getPeer()["Endpoint"])
        assertEquals(R.mipmap.ic_launcher, shadowOf(service).lastForegroundNotification.smallIcon.resId)
        // The public IP arrives after the connect, so this waits for a broadcast that carries it.
        waitFor { shadowOf(app).broadcastIntents.any { it.getStringExtra(BfmVpnService.EXTRA_VPN_PUBLIC_IP) == "198.51.100.9" } }
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)
        assertEquals("Connected · Berlin · WireGuard", shown.extras.getString(Notification.EXTRA_TEXT))
        // A successful connect saves the server and the wish to stay connected, which the restore
        // tests read.
        assertEquals(1, prefs.lastServerId)
        assertTrue(prefs.vpnDesiredConnected)
    }

    private fun lastText() = shadowOf(app).broadcastIntents.last { it.action == BfmVpnService.ACTION_NATIVE_STATUS }.getStringExtra(BfmVpnService.EXTRA_NATIVE_TEXT)

    @Test fun queryStatusThenDisconnectBringsTheTunnelDownAndStops() {
        prefs.token = "tok-1"
        val service = connect()
        waitFor { 1 in statuses() }
        // Clearing first isolates the query's reply, which must be exactly one status, 1.
        shadowOf(app).clearBroadcastIntents()
        start(BfmVpnService.ACTION_QUERY_STATUS)
        assertEquals(listOf(1), statuses())
        start(BfmVpnService.ACTION_DISCONNECT)
        waitFor { shadowOf(service).isStoppedBySelf }
        assertEquals(Tunnel.State.DOWN, backend(service).getState(tunnel(service)))
        // The disconnect call carries the token as a Bearer header.
        assertEquals("Bearer tok-1", panel.requests.single { it.path == "api/disconnect.php" }.headers["Authorization"])
        assertEquals(2, statuses().last())
        assertFalse(prefs.vpnDesiredConnected)
    }

    @Test fun aConnectOvertakenByADisconnectAndANewerConnectDropsItsFailure() {
        // The first connect's call is held 1.5 s and then fails. A disconnect and a second connect
        // happen meanwhile, and after a 2 s wait the last status must still be 1, with the tunnel
        // up.
        panel.on("api/connect.php", 500, """{"error":"busy"}""", delayMs = 1_500)
        panel.on("api/connect.php", 200, """{"connection_id":7}""", queued = true)
        val service = connect()
        waitFor { panel.bodies("api/connect.php").size == 1 }
        start(BfmVpnService.ACTION_DISCONNECT)
        waitFor { panel.requests.any { it.path == "api/disconnect.php" } }
        connect(2, "Zurich")
        waitFor { 1 in statuses() }
        Thread.sleep(2_000)
        assertEquals(1, statuses().last())
        assertEquals(Tunnel.State.UP, backend(service).getState(tunnel(service)))
    }

    @Test fun onlyA401Or403ExpiresTheSession() {
        // 401 and 403 clear the token, drop the wish to stay connected and broadcast expiry; 500
        // keeps both. The wait accepts either 2 or -3002 as the end.
        for ((status, expired) in listOf(401 to true, 403 to true, 500 to false)) {
            prefs.token = "tok-1"
            panel.on("api/connect.php", status, """{"error":"e$status"}""")
            shadowOf(app).clearBroadcastIntents()
            connect()
            waitFor { statuses().last() == 2 || statuses().last() == -3002 }
            assertEquals(expired, shadowOf(app).broadcastIntents.any { it.action == BfmVpnService.ACTION_SESSION_EXPIRED })
            assertEquals(if (expired) null else "tok-1", prefs.token)
            assertEquals(!expired, prefs.vpnDesiredConnected)
        }
    }

    @Test fun aBrokenServerKeyIsRefusedAndSmallPacketsLowerTheMtu() {
        // This server_key is refused: the failure status text names PublicKey, and the tunnel
        // stays down.
        panel.on("api/wireguard.php", 200, """{"endpoint_ip":"192.0.2.7","peer_ip":"10.8.0.2","server_key":"c2hvcnQ=","server_port":1337}""")
        val service = connect()
        waitFor { -3002 in statuses() }
        assertTrue(lastText()!!.contains("PublicKey"))
        assertEquals(Tunnel.State.DOWN, backend(service).getState(tunnel(service)))
        prefs.wireGuardSmallPackets = true
        panel.on("api/wireguard.php", 200, """{"endpoint_ip":"192.0.2.7","peer_ip":"10.8.0.2","server_key":"${FakePanel.SERVER_KEY}","server_port":1337}""")
        connect()
        waitFor { 1 in statuses() }
        assertEquals("1280", backend(service).getConfig(tunnel(service)).getInterface()["MTU"])
        // No bypass packages are saved in this test, so no ExcludedApplications key is written.
        assertFalse(backend(service).getConfig(tunnel(service)).getInterface().containsKey("ExcludedApplications"))
    }

    @Test fun restoreRestartAndQueryReconnectToTheLastServer() {
        // A null prepare result means VPN consent is held, so restoring may proceed.
        ShadowVpnService.setPrepareResult(null)
        prefs.token = "tok-1"
        prefs.lastServerId = 4
        // A restore, a null-intent restart and a status query each reconnect to lastServerId while
        // vpnDesiredConnected is set. The service is destroyed between rounds, so each round
        // starts fresh.
        for (action in listOf(BfmVpnService.ACTION_RESTORE, null, BfmVpnService.ACTION_QUERY_STATUS)) {
            prefs.vpnDesiredConnected = true
            val service = start(action)
            waitFor { backend(service).getState(tunnel(service)) == Tunnel.State.UP }
            controller!!.destroy()
            controller = null
        }
        assertEquals(listOf(4, 4, 4), panel.bodies("api/wireguard.php").map { JSONObject(it).getInt("server_id") })
    }

    @Test fun restoreReportsMissingDataAndMissingPermission() {
        prefs.vpnDesiredConnected = true
        prefs.lastServerId = 4
        start(BfmVpnService.ACTION_RESTORE)
        // Without a token, both restore and connect report -3001.
        assertEquals(-3001, statuses().last())
        start(BfmVpnService.ACTION_CONNECT)
        assertEquals(-3001, statuses().last())
        prefs.token = "tok-1"
        ShadowVpnService.setPrepareResult(Intent())
        // With a token but an intent from prepare, restore reports -3003, and nothing is
        // provisioned.
        start(BfmVpnService.ACTION_RESTORE)
        assertEquals(-3003, statuses().last())
        assertTrue(panel.bodies("api/wireguard.php").isEmpty())
    }

    @Test fun alwaysOnStartRunsTheRestoreOnlyWithSavedData() {
        // Starts the library's own VpnService through the system VPN action.
        val alwaysOn = Robolectric.buildService(GoBackend.VpnService::class.java, Intent(VpnService.SERVICE_INTERFACE)).create()
        alwaysOn.startCommand(0, 1)
        // Without a token and a last server, nothing is started.
        assertNull(shadowOf(app).nextStartedService)
        prefs.token = "tok-1"
        prefs.lastServerId = 4
        alwaysOn.startCommand(0, 2)
        val restore = shadowOf(app).nextStartedService
        assertEquals(BfmVpnService.ACTION_RESTORE, restore.action)
        assertEquals(BfmVpnService::class.java.name, restore.component?.className)
        assertTrue(prefs.vpnDesiredConnected)
    }

    @Test fun networkLossAndReturnRestoreTheTunnel() {
        ShadowVpnService.setPrepareResult(null)
        prefs.token = "tok-1"
        val service = connect()
        waitFor { 1 in statuses() }
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val callback = shadowOf(cm).networkCallbacks.single()
        // Robolectric's default network has no internet capability, so it reads as lost.
        callback.onLost(cm.activeNetwork!!)
        // The loss is broadcast as notice 14.
        assertEquals(14, statuses().last())
        // The tunnel is put down by hand, so onAvailable has a down tunnel to bring back; the
        // second provision request proves a fresh connect.
        backend(service).setState(tunnel(service), Tunnel.State.DOWN, null)
        shadowOf(app).clearBroadcastIntents()
        callback.onAvailable(cm.activeNetwork!!)
        waitFor(15) { 1 in statuses() }
        assertEquals(2, panel.bodies("api/wireguard.php").size)
    }

    @Test fun heartbeatReportsRatesKeepsTheTunnelOnFailureAndObeysAKill() {
        // The first heartbeat fails with 500; the queued second one asks for a kill.
        panel.on("api/heartbeat.php", 500, """{"error":"unavailable"}""")
        panel.on("api/heartbeat.php", 200, """{"kill_requested":true}""", queued = true)
        connect()
        waitFor { 1 in statuses() }
        // The first heartbeat has its baseline and sleeps; switching servers must end it.
        Thread.sleep(6_000)
        val service = connect(2, "Zurich")
        // The failed heartbeat shows as notice 14, while the tunnel stays up.
        waitFor(75) { 14 in statuses() }
        assertEquals(Tunnel.State.UP, backend(service).getState(tunnel(service)))
        // The second heartbeat arrives about 60 s later with the kill. The tunnel goes down, the
        // status becomes 2, and the wish to stay connected is cleared.
        waitFor(70) { backend(service).getState(tunnel(service)) == Tunnel.State.DOWN }
        assertEquals(2, statuses().last())
        assertFalse(prefs.vpnDesiredConnected)
        val beat = JSONObject(panel.bodies("api/heartbeat.php").last())
        assertEquals(0.0, beat.getDouble("live_down_mbps"), 0.0)
        // The sample covers about 60 s, and the body names the new server 2; only two heartbeats
        // were sent in all.
        assertTrue(beat.getInt("sample_seconds") in 59..61)
        assertEquals(2, beat.getInt("server_id"))
        assertEquals(2, panel.bodies("api/heartbeat.php").size)
    }

    @Test fun remoteDebugPostsEventsWithOneDeviceId() {
        // One event carries a message and one does not; both must report the same device_id.
        RemoteDebug.log(app, "unit_event", "hello panel")
        RemoteDebug.log(app, "second_event")
        val events = setOf("unit_event", "second_event")
        // Splits each form body on & and URL-decodes the values, keeping only this test's two
        // events.
        fun forms() = panel.bodies("api/debug_log.php").map { body ->
            body.split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        }.filter { it["event"] in events }
        waitFor { forms().size == 2 }
        assertEquals("hello panel", forms().first { it["event"] == "unit_event" }["message"])
        assertEquals(1, forms().map { it["device_id"] }.toSet().size)
    }
}
