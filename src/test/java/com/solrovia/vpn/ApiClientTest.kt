/*
 * Checks how ApiClient parses the panel's JSON and builds its requests, using FakePanel to script
 * a status and body for each path and to record each request's path, query, headers and body. Each
 * test registers answers with on, calls the client, and then checks both the parsed result and
 * what the panel received. When queued is set, the answer serves a later request instead of
 * replacing the current one. Robolectric supplies Android classes such as Build.VERSION, whose
 * SDK_INT one test rewrites through reflection.
 */
package com.solrovia.vpn

import android.os.Build
import com.solrovia.vpn.api.ApiClient
import com.solrovia.vpn.api.ApiHttpException
import com.solrovia.vpn.model.AppConfig
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val panel = FakePanel()
    private val api = ApiClient()

    @After fun tearDown() = panel.close()

    @Test fun missingFieldsTakeTheirDefaults() {
        panel.on("api/app_config.php", 200, "{}")
        // From an empty object every field takes its default, so the whole AppConfig is compared
        // in one assertion.
        assertEquals(AppConfig("Brute Force VPN", "Secure streaming-first VPN access", true, "luxe_command", "layout_default", "", "", ""), api.appConfig())
        // An empty city and a null port both read as null, a missing flag becomes the globe, and
        // is_favorite adds the star prefix.
        panel.on("api/servers.php", 200, """{"servers":[{"id":9,"name":"N","country":"X","city":"","vpn_port":null,"is_favorite":true},{"id":8,"name":"M","country":"X"}]}""")
        val (starred, plain) = api.servers("t")
        assertEquals(listOf("★ 🌐", null, null), listOf(starred.flag, starred.city, starred.port))
        assertEquals(listOf("🌐", null), listOf(plain.flag, plain.port))
        panel.on("api/wireguard.php", 200, """{"endpoint_ip":"192.0.2.1","peer_ip":"10.8.0.3","server_key":"k","server_port":51820}""")
        val provision = api.wireGuardProvision("t", 1, "pub")
        // Missing region fields fall back to defaults, but peer_ip has none, so the next answer
        // without it throws JSONException.
        assertEquals(listOf(null, "PIA", "10.0.0.242"), listOf(provision.regionId, provision.regionName, provision.dnsServer))
        panel.on("api/wireguard.php", 200, """{"endpoint_ip":"192.0.2.1","server_key":"k","server_port":51820}""")
        assertThrows(JSONException::class.java) { api.wireGuardProvision("t", 1, "pub") }
        panel.on("api/pair_status.php", 200, """{"status":"pending"}""")
        // A pending pairing has no user yet, so userId is null.
        assertNull(api.pairStatus("d", "C").userId)
        panel.on("api/pia_health.php", 200, "{}")
        // An empty health answer still yields the default message.
        assertEquals("PIA health check completed.", api.piaHealth("t").message)
    }

    @Test fun profileAndSpeedTestReport() {
        panel.on("api/profile.php", 200, """{"ovpn":"remote a 1","tcp_ovpn":null,"strong_ovpn":" ","vpn_username":"u","vpn_password":"p"}""")
        val profile = api.profile("t", 5)
        assertEquals(listOf("remote a 1", null, null, "u", "p"), listOf(profile.ovpn, profile.tcpOvpn, profile.strongOvpn, profile.vpnUsername, profile.vpnPassword))
        // The server id travels in the query string, not in a body.
        assertEquals("server_id=5", panel.requests.single { it.path == "api/profile.php" }.query)
        panel.on("api/speed_test.php", 200, """{"ok":true}""")
        assertTrue(api.reportSpeedTest("t", 48.5, 9.25, 31, 0).ok)
        val body = JSONObject(panel.bodies("api/speed_test.php").single())
        assertEquals(listOf(48.5, 9.25, 31), listOf(body.getDouble("download_mbps"), body.getDouble("upload_mbps"), body.getInt("latency_ms")))
        // The last argument, 0, keeps server_id out of the body entirely.
        assertFalse(body.has("server_id"))
    }

    @Test fun heartbeatLeavesOutAbsentValues() {
        // A zero server id and the absent rate and IP values are all left out, not sent as zeros
        // or nulls.
        assertFalse(api.heartbeat("t", serverId = 0).killRequested)
        val body = JSONObject(panel.bodies("api/heartbeat.php").single())
        assertFalse(body.has("server_id") || body.has("live_down_mbps") || body.has("vpn_public_ip"))
        api.heartbeat("t", "198.51.100.2", 3.5, 1.0, 60, 4)
        val full = JSONObject(panel.bodies("api/heartbeat.php").last())
        // The third argument lands in speed_mbps and the last in server_id.
        assertEquals(3.5, full.getDouble("speed_mbps"), 0.0)
        assertEquals(4, full.getInt("server_id"))
    }

    @Test fun a400IsRetriedOnceOnlyOnSdk28AndBelow() {
        panel.on("api/disconnect.php", 400, """{"error":"bad"}""")
        panel.on("api/disconnect.php", 200, "{}", queued = true)
        // With SDK_INT at 28, the 400 is retried once with the header X-bfvpn-retry set to 1, and
        // the queued 200 answers that retry.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        api.disconnect("t")
        assertEquals(listOf(null, "1"), panel.requests.map { it.headers["X-bfvpn-retry"] })
        panel.on("api/disconnect.php", 400, """{"error":"bad"}""")
        // At 29 there is no retry: the 400 is thrown, and only one request is added, for three in
        // all.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        val error = assertThrows(ApiHttpException::class.java) { api.disconnect("t") }
        assertEquals(400 to "bad", error.statusCode to error.errorCode())
        assertEquals(3, panel.requests.size)
    }

    @Test fun errorsKeepTheirStatusAndBody() {
        panel.on("api/login.php", 401, """{"error":"invalid_credentials","locked":true}""")
        val wrong = assertThrows(ApiHttpException::class.java) { api.login("ana", "x", "d") }
        // The thrown error keeps the HTTP status and exposes the body's error and locked fields.
        assertEquals(listOf(401, "invalid_credentials", true), listOf(wrong.statusCode, wrong.errorCode(), wrong.boolean("locked")))
        panel.on("api/servers.php", 502, "<html>gateway</html>")
        val html = assertThrows(ApiHttpException::class.java) { api.servers("t") }
        // A non-JSON body keeps its status but gives no error code, and locked reads as false.
        assertEquals(listOf(502, null, false), listOf(html.statusCode, html.errorCode(), html.boolean("locked")))
        panel.on("ip", 503, "{}")
        // publicIp swallows the failure and returns null instead of throwing.
        assertNull(api.publicIp())
    }
}
