/*
 * Runs a foreground controller that brings a WireGuard tunnel up and down through GoBackend, keeps
 * it up while the saved preference says the user wants it, and reports status to the app through
 * package-scoped broadcasts. Commands arrive as intents in onStartCommand. Connect asks the API to
 * provision a peer for a fresh key pair, builds a WireGuard text config, registers the session and
 * then swaps the tunnel on a worker thread. Once the tunnel is up, three loops share the single
 * tunnel object: a one-second stats sampler, a one-minute panel heartbeat, and a four-second
 * reconnect watcher fed by a default-network callback. Volatile flags and connectGeneration
 * coordinate these threads, because every connect, disconnect and session expiry bumps the
 * generation so that older workers drop their results or stop.
 */
package com.solrovia.vpn.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.solrovia.vpn.MainActivity
import com.solrovia.vpn.R
import com.solrovia.vpn.api.ApiClient
import com.solrovia.vpn.api.ApiHttpException
import com.solrovia.vpn.debug.RemoteDebug
import com.solrovia.vpn.storage.Prefs
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.crypto.KeyPair
import java.io.ByteArrayInputStream
import java.util.concurrent.TimeoutException
import kotlin.concurrent.thread

/**
 * A plain Service rather than a VpnService. GoBackend owns the Android VPN interface, and this
 * class only drives it, sequences requests and keeps the persistent notification.
 */
class BfmVpnService : Service() {
    companion object {
        /**
         * Of these actions, CONNECT, DISCONNECT, QUERY_STATUS and RESTORE are handled in
         * onStartCommand. NATIVE_STATUS, TUN_STATS and SESSION_EXPIRED are only sent outward,
         * always restricted to this package.
         */
        const val ACTION_CONNECT = "com.solrovia.vpn.CONNECT"
        const val ACTION_DISCONNECT = "com.solrovia.vpn.DISCONNECT"
        const val ACTION_QUERY_STATUS = "com.solrovia.vpn.QUERY_STATUS"
        const val ACTION_RESTORE = "com.solrovia.vpn.RESTORE"
        const val ACTION_NATIVE_STATUS = "com.solrovia.vpn.NATIVE_STATUS"
        const val ACTION_TUN_STATS = "com.solrovia.vpn.TUN_STATS"
        const val ACTION_SESSION_EXPIRED = "com.solrovia.vpn.SESSION_EXPIRED"

        const val EXTRA_TOKEN = "token"
        const val EXTRA_SERVER_ID = "server_id"
        const val EXTRA_SERVER_NAME = "server_name"
        const val EXTRA_OVPN = "ovpn"
        const val EXTRA_STRONG_OVPN = "strong_ovpn"
        const val EXTRA_TCP_OVPN = "tcp_ovpn"
        const val EXTRA_VPN_USERNAME = "vpn_username"
        const val EXTRA_VPN_PASSWORD = "vpn_password"

        /**
         * The extras from here down label values in outgoing broadcasts. Those above are read from
         * incoming CONNECT intents.
         */
        const val EXTRA_DESIRED_CONNECTED = "desired_connected"
        const val EXTRA_NATIVE_CODE = "native_code"
        const val EXTRA_NATIVE_TEXT = "native_text"
        const val EXTRA_ACTIVE_SERVER_ID = "active_server_id"
        const val EXTRA_ACTIVE_SERVER_NAME = "active_server_name"
        const val EXTRA_VPN_PUBLIC_IP = "vpn_public_ip"
        const val EXTRA_DOWN_MBPS = "down_mbps"
        const val EXTRA_UP_MBPS = "up_mbps"
        const val EXTRA_TUN_BYTES_IN = "tun_bytes_in"
        const val EXTRA_TUN_BYTES_OUT = "tun_bytes_out"
        const val EXTRA_SESSION_MESSAGE = "session_message"
    }

    /**
     * This channel is created in createChannel before the first startForeground call, and every
     * notification built here posts to it.
     */
    private val channelId = "bfvpn_wireguard"
    private val api by lazy { ApiClient(applicationContext) }
    private val prefs by lazy { Prefs(applicationContext) }
    /**
     * GoBackend is created lazily on first use from applicationContext, so it outlives any single
     * activity.
     */
    private val backend: GoBackend by lazy { GoBackend(applicationContext) }
    private val connectivityManager: ConnectivityManager by lazy {
        getSystemService(ConnectivityManager::class.java)
    }
    @Volatile private var connected = false
    @Volatile private var connecting = false
    /**
     * Starts true so the reconnect watcher is not blocked before registerNetworkMonitor takes its
     * first real reading.
     */
    @Volatile private var networkAvailable = true
    @Volatile private var statsRunning = false
    @Volatile private var reconnectWatcherRunning = false
    /**
     * The watcher only starts a reconnect once 8 s have passed since this time. Network callbacks
     * reset it to 0 so the next watcher tick may retry at once.
     */
    @Volatile private var lastReconnectAttemptAt = 0L
    /**
     * Bumped by every connect, disconnect and expiry. Each worker thread captures the value when
     * it starts and treats a mismatch as being superseded.
     */
    @Volatile private var connectGeneration = 0
    @Volatile private var activeToken: String? = null
    @Volatile private var activeServerId = 0
    /**
     * Fallback display name. disconnect resets it to this value and restoreLastConnection reuses
     * it only when the ids match.
     */
    @Volatile private var activeServerName = "PIA"
    @Volatile private var latestDownMbps = 0.0
    @Volatile private var latestUpMbps = 0.0
    @Volatile private var vpnPublicIp: String? = null
    @Volatile private var heartbeatRunning = false
    /**
     * Heartbeat byte baseline, kept apart from previousRx and previousTx so the 60 s panel rate
     * and the 1 s UI rate do not disturb each other.
     */
    @Volatile private var heartbeatPreviousRx = 0L
    @Volatile private var heartbeatPreviousTx = 0L
    @Volatile private var heartbeatPreviousAt = 0L
    @Volatile private var networkCallbackRegistered = false

    /**
     * Stats-loop baseline, reset to 0 by connect after each successful UP so that the first sample
     * after a switch yields no rate.
     */
    private var previousRx = 0L
    private var previousTx = 0L
    private var previousStatsAt = 0L

    /**
     * Reads the current default network, not the one passed to a callback. It returns false when
     * there is no active network or no capabilities, and otherwise true only when the network has
     * the INTERNET capability.
     */
    private fun currentNetworkAvailable(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Registered as the default-network callback. It only updates networkAvailable and
     * lastReconnectAttemptAt and posts notices. The actual reconnect is left to the reconnect
     * watcher.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            networkAvailable = true
            lastReconnectAttemptAt = 0L
            RemoteDebug.log(this@BfmVpnService, "network_available", "Network available · VPN policy will resume/reconnect if needed")
            if (shouldKeepVpnConnected() && !connected && !connecting) {
                // Code 14 is used only for network and heartbeat notices, which leave the current
                // connected or desired state unchanged.
                broadcastStatus(14, "Network available · restoring VPN…")
            }
        }

        override fun onLost(network: Network) {
            // Re-reads the default network because losing one network can coincide with another
            // already taking over. In that case the VPN stays considered reachable.
            networkAvailable = currentNetworkAvailable()
            RemoteDebug.log(this@BfmVpnService, "network_lost", "Network lost · waiting for a usable path")
            if (!networkAvailable && shouldKeepVpnConnected()) {
                broadcastStatus(14, "Network unavailable · VPN will reconnect automatically")
            }
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            val hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            // Only a change from unusable to usable resets the reconnect throttle, so repeated
            // capability updates on a healthy network do not shorten the 8 s wait.
            if (hasInternet && !networkAvailable) {
                networkAvailable = true
                lastReconnectAttemptAt = 0L
                RemoteDebug.log(this@BfmVpnService, "network_path_change", "Usable network path detected")
            } else if (!hasInternet) {
                // Losing INTERNET on one network is checked against the current default network
                // before availability is cleared.
                networkAvailable = currentNetworkAvailable()
            }
        }
    }

    private fun registerNetworkMonitor() {
        // Refreshed on every call, even when the callback is already registered, so a fresh
        // reading replaces the initial true.
        networkAvailable = currentNetworkAvailable()
        if (networkCallbackRegistered) return
        runCatching {
            // Marked registered only after the call succeeds. A failure is logged, leaves the flag
            // false and lets a later call retry.
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
            networkCallbackRegistered = true
        }.onFailure {
            RemoteDebug.log(this, "network_monitor_error", it.message.orEmpty())
        }
    }

    private fun unregisterNetworkMonitor() {
        if (!networkCallbackRegistered) return
        // The flag is cleared even if unregistering throws, so onDestroy never tries twice.
        runCatching { connectivityManager.unregisterNetworkCallback(networkCallback) }
        networkCallbackRegistered = false
    }

    override fun onCreate() {
        super.onCreate()
        createChannel()
        // The service must enter the foreground before any long work. Id 1001 is shared with
        // updateNotification, so later updates replace this notification instead of stacking.
        startForeground(1001, notification("Ready"))
        registerNetworkMonitor()
        RemoteDebug.log(this, "vpn_controller_created", "desired=${prefs.vpnDesiredConnected} lastServer=${prefs.lastServerId}")
        // The watcher starts at once, so a service restarted by the system can resume a desired
        // connection without any command.
        startReconnectWatcher()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every command is logged with the current flags before dispatch, which ties each later
        // state change to the request that caused it.
        RemoteDebug.log(this, "vpn_controller_command", "action=${intent?.action ?: "null"} desired=${prefs.vpnDesiredConnected} connected=$connected connecting=$connecting")
        when (intent?.action) {
            ACTION_QUERY_STATUS -> {
                broadcastCurrentStatus()
                // A status query also restarts the tunnel when the user wanted it on but nothing
                // is up or in progress, for example after the process was recreated.
                if (prefs.vpnDesiredConnected && !connected && !connecting) restoreLastConnection()
                return START_STICKY
            }
            ACTION_DISCONNECT -> {
                // The desire flag is cleared before tearing down, so the watcher and network
                // callbacks stop restoring the tunnel.
                prefs.vpnDesiredConnected = false
                disconnect("Disconnected")
            }
            ACTION_CONNECT -> {
                // The desire is saved even when the extras turn out invalid. A later restore can
                // then retry using the saved token and last server.
                prefs.vpnDesiredConnected = true
                val token = intent.getStringExtra(EXTRA_TOKEN)
                val serverId = intent.getIntExtra(EXTRA_SERVER_ID, 0)
                val serverName = intent.getStringExtra(EXTRA_SERVER_NAME) ?: "PIA"
                // Both a non-blank token and a positive server id are required. A missing server
                // id reads as 0 and is rejected with -3001.
                if (token.isNullOrBlank() || serverId <= 0) {
                    broadcastStatus(-3001, "WireGuard connection data missing")
                } else {
                    connect(token, serverId, serverName)
                }
            }
            ACTION_RESTORE -> restoreLastConnection()
            // Under START_STICKY the system restarts the service with a null intent, which is
            // treated like an explicit restore.
            null -> restoreLastConnection()
        }
        return START_STICKY
    }

    /**
     * Reconnects using only saved preferences: the desire flag, the token and the last server id.
     * It broadcasts an error code instead of connecting whenever one of them is missing.
     */
    private fun restoreLastConnection() {
        if (!prefs.vpnDesiredConnected) {
            broadcastCurrentStatus()
            return
        }
        val token = prefs.token
        val serverId = prefs.lastServerId
        if (token.isNullOrBlank() || serverId <= 0) {
            broadcastStatus(-3001, "Saved WireGuard connection data missing")
            return
        }
        // A non-null intent from prepare means the user has not granted VPN permission, or has
        // revoked it. Connecting then would fail, so the app is told instead.
        if (VpnService.prepare(this) != null) {
            broadcastStatus(-3003, "Android VPN permission required")
            return
        }
        // The in-memory name is reused only if it belongs to the same server id. Otherwise, for
        // example after a process restart, the name was reset to "PIA" and the id to 0, so a
        // generic label is shown.
        connect(token, serverId, if (activeServerId == serverId && activeServerName.isNotBlank()) activeServerName else "Last used PIA location")
    }

    /**
     * Reports one of four states in priority order: connected (1), connecting (0), restoring
     * because a connection is desired (0), and otherwise disconnected (2).
     */
    private fun broadcastCurrentStatus() {
        val state = runCatching { backend.getState(tunnel) }.getOrNull()
        // The flag is only synced from the backend while no connect is running, so a tunnel that
        // is briefly down during a server switch is not reported as a drop.
        if (!connecting) connected = state == Tunnel.State.UP
        when {
            connected -> broadcastStatus(1, "VPN Connected · WireGuard")
            connecting -> broadcastStatus(0, "VPN Connecting · WireGuard")
            prefs.vpnDesiredConnected -> broadcastStatus(0, "Restoring VPN connection…")
            else -> broadcastStatus(2, "VPN Disconnected")
        }
    }

    /**
     * Polls the backend every 25 ms for up to timeoutMs, default 1500 ms. It returns true once the
     * backend throws, and false on timeout or when interrupted, in which case the interrupt flag
     * is restored for the caller.
     */
    private fun waitForWireGuardVpnServiceRelease(timeoutMs: Long = 1500L): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            try {
                backend.isAlwaysOn
            } catch (_: TimeoutException) {
                // The backend no longer answers, so the previous VpnService counts as released.
                return true
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                return false
            } catch (_: Throwable) {
                return true
            }
            Thread.sleep(25)
        }
        return false
    }

    /**
     * Tries to bring the tunnel UP at most twice, 350 ms apart, and returns the first state the
     * backend reports. If both attempts throw, the second error is rethrown.
     */
    private fun bringTunnelUp(config: Config): Tunnel.State {
        var lastError: Throwable? = null
        repeat(2) { attempt ->
            try {
                return backend.setState(tunnel, Tunnel.State.UP, config)
            } catch (error: Throwable) {
                lastError = error
                if (attempt == 0) {
                    RemoteDebug.log(
                        this,
                        "wireguard_up_retry",
                        "First UP attempt failed after service recycle: ${error.javaClass.simpleName} ${error.message.orEmpty()}"
                    )
                    // This pause runs only after the first failure, giving a just-stopped VPN
                    // service time to recycle before the single retry.
                    Thread.sleep(350)
                }
            }
        }
        // The fallback exception is only reached if no error was recorded.
        throw lastError ?: IllegalStateException("WireGuard failed to start")
    }

    private fun stopControllerService() {
        // The notification is removed together with the foreground state, so no stale status stays
        // visible after the service stops.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Only an ApiHttpException with status 401 or 403 counts as a rejected session. Network errors
     * and other statuses return false and are handled as ordinary failures.
     */
    private fun isSessionRejected(error: Throwable): Boolean {
        val status = (error as? ApiHttpException)?.statusCode ?: return false
        return status == 401 || status == 403
    }

    /**
     * Ends everything on a rejected session. It clears the saved token and the desire flag so
     * nothing auto-reconnects, and bumps the generation so running connect, stats and heartbeat
     * threads abandon their work.
     */
    private fun expireSession(message: String = "Session expired — please sign in again.") {
        prefs.token = null
        prefs.vpnDesiredConnected = false
        activeToken = null
        heartbeatRunning = false
        statsRunning = false
        connected = false
        connecting = false
        connectGeneration++

        runCatching { backend.setState(tunnel, Tunnel.State.DOWN, null) }

        sendBroadcast(Intent(ACTION_SESSION_EXPIRED).apply {
            setPackage(packageName)
            putExtra(EXTRA_SESSION_MESSAGE, message)
        })
        broadcastStatus(2, "Session expired")
        updateNotification("Session expired · sign in again")
        stopControllerService()
    }

    /**
     * Runs the fast checks on the caller's thread. A duplicate request for the already-up server
     * only refreshes state, and a request while another connect is running is ignored. The slow
     * provisioning and tunnel swap run on a worker thread tagged with a new generation.
     */
    private fun connect(token: String, serverId: Int, serverName: String) {
        val initialState = runCatching { backend.getState(tunnel) }.getOrNull()
        // This counts as up if either the flag or the backend says UP. The value is reused later
        // to decide whether the old tunnel must be torn down and whether a failure can fall back
        // to it.
        val initialVisualUp = connected || initialState == Tunnel.State.UP
        // Example: if server 7 is up and CONNECT for 7 arrives again, only the token, name and
        // loops are refreshed. No new keys are provisioned.
        if (!connecting && initialVisualUp && activeServerId == serverId) {
            connected = true
            activeToken = token
            activeServerName = serverName
            prefs.lastServerId = serverId
            prefs.vpnDesiredConnected = true
            RemoteDebug.log(this, "connect_duplicate_ignored", "server=$serverId name=$serverName state=${initialState?.name ?: "unknown"}")
            broadcastStatus(1, "VPN Connected · WireGuard · $serverName")
            updateNotification("Connected · $serverName · WireGuard")
            startStats()
            startHeartbeat()
            return
        }
        // Concurrent requests are not queued. The caller just receives the current status and must
        // ask again later.
        if (connecting) {
            RemoteDebug.log(this, "connect_ignored_while_busy", "requestedServer=$serverId activeServer=$activeServerId")
            broadcastCurrentStatus()
            return
        }

        connecting = true
        prefs.vpnDesiredConnected = true
        prefs.lastServerId = serverId
        lastReconnectAttemptAt = System.currentTimeMillis()
        // The generation is bumped before the worker starts, so any older worker still running
        // sees a mismatch at its next check.
        connectGeneration++
        val generation = connectGeneration
        // These previous values are captured so that a failed switch can restore the old location
        // if its tunnel is still up.
        val previousToken = activeToken
        val previousServerId = activeServerId
        val previousServerName = activeServerName
        activeToken = token
        activeServerId = serverId
        activeServerName = serverName
        // The flags are cleared so existing loops stop, and startStats or startHeartbeat can start
        // fresh ones once the new tunnel is up.
        heartbeatRunning = false
        statsRunning = false
        broadcastStatus(0, "PIA WireGuard · preparing $serverName")
        updateNotification("Preparing · $serverName")

        thread(name = "bfvpn-wireguard-connect") {
            runCatching {
                // A fresh key pair is made for every connect. Only the public half goes to the
                // API, and the private key appears only in the local config text.
                val keyPair = KeyPair()
                val publicKey = keyPair.publicKey.toBase64()
                val provision = api.wireGuardProvision(token, serverId, publicKey)

                // A newer request has taken over. This worker exits quietly and leaves the shared
                // flags to the newer request.
                if (generation != connectGeneration) return@runCatching

                val bypass = prefs.bypassPackages().sorted()
                // Bypass packages are sorted so the generated config is stable. With no bypass
                // packages the ExcludedApplications line is left out entirely.
                val excluded = if (bypass.isEmpty()) "" else "ExcludedApplications = ${bypass.joinToString(", ")}\n"
                // 1280 is the smallest MTU IPv6 allows, used when small packets are preferred.
                // Otherwise 1420 is used.
                val mtu = if (prefs.wireGuardSmallPackets) 1280 else 1420
                val configText = buildString {
                    appendLine("[Interface]")
                    appendLine("Address = ${provision.peerIp}")
                    appendLine("DNS = ${provision.dnsServer}")
                    appendLine("MTU = $mtu")
                    append(excluded)
                    appendLine("PrivateKey = ${keyPair.privateKey.toBase64()}")
                    appendLine()
                    appendLine("[Peer]")
                    appendLine("PublicKey = ${provision.serverKey}")
                    // All IPv4 and IPv6 traffic is routed into the tunnel, except for the excluded
                    // applications. The 25 s keepalive holds NAT mappings open while idle.
                    appendLine("AllowedIPs = 0.0.0.0/0, ::/0")
                    appendLine("Endpoint = ${provision.endpointIp}:${provision.serverPort}")
                    appendLine("PersistentKeepalive = 25")
                }
                // Parsing happens before the session is registered, so a malformed provision
                // response fails without touching the running tunnel.
                val config = Config.parse(ByteArrayInputStream(configText.toByteArray(Charsets.UTF_8)))

                api.connectSession(token, serverId)
                if (generation != connectGeneration) return@runCatching

                // An up tunnel must be taken down before the new config can be applied. The
                // backend is checked again here because the tunnel may have come up after the
                // initial reading.
                if (initialVisualUp || runCatching { backend.getState(tunnel) }.getOrNull() == Tunnel.State.UP) {
                    RemoteDebug.log(this, "wireguard_switch_down", "Replacing active tunnel with server=$serverId name=$serverName")
                    backend.setState(tunnel, Tunnel.State.DOWN, null)
                    connected = false
                    // If the release is not confirmed, the code only adds 250 ms more before
                    // trying anyway. bringTunnelUp's retry covers a slow release.
                    if (!waitForWireGuardVpnServiceRelease()) {
                        RemoteDebug.log(this, "wireguard_service_release_timeout", "WireGuard VpnService did not recycle within timeout")
                        Thread.sleep(250)
                    }
                }

                if (generation != connectGeneration) return@runCatching
                val state = bringTunnelUp(config)
                if (state != Tunnel.State.UP) error("WireGuard backend returned $state")
                // A request that arrived while the tunnel was coming up has superseded this one,
                // so the tunnel this worker started is taken down again.
                if (generation != connectGeneration) {
                    runCatching { backend.setState(tunnel, Tunnel.State.DOWN, null) }
                    return@runCatching
                }

                connected = true
                connecting = false
                // The stats baseline is reset so the first sample on the new tunnel is not
                // compared with byte counters from the previous one.
                previousRx = 0
                previousTx = 0
                previousStatsAt = 0
                RemoteDebug.log(this, "wireguard_connected", "server=$serverName region=${provision.regionName} endpoint=${provision.endpointIp}:${provision.serverPort} mtu=$mtu")
                broadcastStatus(1, "VPN Connected · WireGuard · ${provision.regionName} · ${provision.endpointIp}:${provision.serverPort}")
                updateNotification("Connected · $serverName · WireGuard")
                // These are started only after connected is true, because the public IP lookup and
                // both loops check that flag.
                discoverPublicIp()
                startStats()
                startHeartbeat()
            }.onFailure { error ->
                if (generation != connectGeneration) return@onFailure
                if (isSessionRejected(error)) {
                    RemoteDebug.log(this, "session_expired_connect", error.message.orEmpty())
                    expireSession()
                    return@onFailure
                }
                // Recovery is possible only if a tunnel was up before this attempt and the backend
                // still reports UP, meaning the switch failed before the old tunnel was torn down.
                val recovered = initialVisualUp && runCatching { backend.getState(tunnel) }.getOrNull() == Tunnel.State.UP
                connecting = false
                heartbeatRunning = false
                statsRunning = false
                RemoteDebug.log(this, "wireguard_connect_error", error.stackTraceToString())
                if (recovered) {
                    connected = true
                    activeToken = previousToken
                    activeServerId = previousServerId
                    activeServerName = previousServerName
                    // The saved last server is pointed back at the one still in use, so a later
                    // restore reconnects there.
                    if (previousServerId > 0) prefs.lastServerId = previousServerId
                    broadcastStatus(1, "VPN Connected · previous location kept after switch failure")
                    updateNotification("Connected · $previousServerName · WireGuard")
                    startStats()
                    startHeartbeat()
                } else {
                    connected = false
                    // The error text is flattened to one line and cut to 180 characters to fit the
                    // status display. The class name is used when there is no message.
                    broadcastStatus(-3002, "WireGuard failed · ${(error.message ?: error.javaClass.simpleName).replace("\n", " ").take(180)}")
                    updateNotification("Connection failed")
                }
            }
        }
    }

    /**
     * Resets all in-memory state and broadcasts at once on the caller's thread. The backend
     * teardown, the API disconnect and the service stop then run on a background thread.
     */
    private fun disconnect(reason: String) {
        // Bumping the generation makes any connect worker in flight drop its result, or take down
        // a tunnel it just brought up.
        connectGeneration++
        heartbeatRunning = false
        statsRunning = false
        connected = false
        connecting = false
        // The token is captured before it is cleared, so the background thread can still end the
        // server-side session.
        val previousToken = activeToken
        activeToken = null
        activeServerId = 0
        activeServerName = "PIA"
        vpnPublicIp = null
        latestDownMbps = 0.0
        latestUpMbps = 0.0
        heartbeatPreviousRx = 0L
        heartbeatPreviousTx = 0L
        heartbeatPreviousAt = 0L
        broadcastStatus(2, reason)
        updateNotification(reason)
        thread(name = "bfvpn-wireguard-down") {
            runCatching { backend.setState(tunnel, Tunnel.State.DOWN, null) }
                .onFailure { RemoteDebug.log(this, "wireguard_down_error", it.message.orEmpty()) }
            try {
                if (!previousToken.isNullOrBlank()) api.disconnect(previousToken)
            } catch (error: Throwable) {
                // Failing to end the server session is ignored, except that a 401 or 403 also
                // clears the saved token.
                if (isSessionRejected(error)) prefs.token = null
            }
            // The service stops even when teardown or the API call failed, so disconnect always
            // ends with the controller gone.
            stopControllerService()
        }
    }

    /**
     * Samples the tunnel byte counters once per second and broadcasts smoothed rates in Mbps. The
     * loop runs only while statsRunning and connected stay set and the generation is unchanged.
     */
    private fun startStats() {
        if (statsRunning) return
        statsRunning = true
        // A loop ends once a connect, disconnect or expiry bumps the generation it started in.
        val generation = connectGeneration
        thread(name = "bfvpn-wg-stats") {
            val recentDown = ArrayDeque<Double>()
            val recentUp = ArrayDeque<Double>()
            var peakDown = 0.0
            var peakUp = 0.0
            var peakDownAt = 0L
            var peakUpAt = 0L
            // The stats thread reads and writes previousRx, previousTx and previousStatsAt
            // directly, while connect resets them from its worker after each successful UP.
            while (statsRunning && connected && generation == connectGeneration) {
                runCatching {
                    val statistics = backend.getStatistics(tunnel)
                    val rx = statistics.totalRx()
                    val tx = statistics.totalTx()
                    val now = System.currentTimeMillis()
                    // No rate is computed on the first sample or when a counter went backwards,
                    // for example after a tunnel restart. The baseline still advances below.
                    if (previousStatsAt > 0 && rx >= previousRx && tx >= previousTx) {
                        val elapsed = (now - previousStatsAt).coerceAtLeast(1L)
                        val seconds = elapsed / 1000.0
                        // Example: 1,250,000 bytes received over 1000 ms gives 1,250,000 × 8 / 1 s
                        // / 1,000,000 = 10.0 Mbps.
                        val downRate = ((rx - previousRx) * 8.0 / seconds / 1_000_000.0).coerceAtLeast(0.0)
                        val upRate = ((tx - previousTx) * 8.0 / seconds / 1_000_000.0).coerceAtLeast(0.0)
                        recentDown.addLast(downRate)
                        recentUp.addLast(upRate)
                        // Smoothing uses the average of the last five one-second rates.
                        while (recentDown.size > 5) recentDown.removeFirst()
                        while (recentUp.size > 5) recentUp.removeFirst()
                        val smoothDown = recentDown.average()
                        val smoothUp = recentUp.average()
                        // The displayed value holds the highest smoothed rate for 20 s after the
                        // last sample at or above 0.5 Mbps down (0.25 up). Example: after smoothed
                        // rates of 10 and 12, a drop to 0.2 keeps showing 12 until 20 s later,
                        // then shows the live smoothed rate.
                        if (smoothDown >= 0.5) {
                            peakDown = maxOf(peakDown, smoothDown)
                            peakDownAt = now
                        }
                        if (smoothUp >= 0.25) {
                            peakUp = maxOf(peakUp, smoothUp)
                            peakUpAt = now
                        }
                        latestDownMbps = if (now - peakDownAt <= 20_000L) peakDown else smoothDown
                        latestUpMbps = if (now - peakUpAt <= 20_000L) peakUp else smoothUp
                    }
                    previousRx = rx
                    previousTx = tx
                    previousStatsAt = now
                    sendBroadcast(Intent(ACTION_TUN_STATS).apply {
                        setPackage(packageName)
                        putExtra(EXTRA_DOWN_MBPS, latestDownMbps)
                        putExtra(EXTRA_UP_MBPS, latestUpMbps)
                        putExtra(EXTRA_TUN_BYTES_IN, rx)
                        putExtra(EXTRA_TUN_BYTES_OUT, tx)
                        vpnPublicIp?.let { putExtra(EXTRA_VPN_PUBLIC_IP, it) }
                    })
                }.onFailure {
                    RemoteDebug.log(this, "wireguard_stats_error", it.message.orEmpty())
                }
                // Sleep is wrapped so an interrupt cannot end the loop. Only the flags and the
                // generation do.
                runCatching { Thread.sleep(1000) }
            }
            // The flag is cleared only if no newer generation has started, so this finished loop
            // cannot clear a flag set by a newer one.
            if (generation == connectGeneration) statsRunning = false
        }
    }

    /**
     * Waits 1.5 s for the new route to settle, then asks the API for the public address. The
     * result is stored and broadcast only if it is non-blank and the tunnel is still connected.
     */
    private fun discoverPublicIp() {
        thread(name = "bfvpn-public-ip") {
            runCatching { Thread.sleep(1500) }
            val ip = api.publicIp()
            if (!ip.isNullOrBlank() && connected) {
                vpnPublicIp = ip
                sendBroadcast(Intent(ACTION_TUN_STATS).apply {
                    setPackage(packageName)
                    putExtra(EXTRA_VPN_PUBLIC_IP, ip)
                    putExtra(EXTRA_DOWN_MBPS, latestDownMbps)
                    putExtra(EXTRA_UP_MBPS, latestUpMbps)
                })
            }
        }
    }

    /**
     * Reports usage to the panel every 60 s. It takes a byte baseline 5 s after start and then
     * sends the average rate over each interval with the active token.
     */
    private fun startHeartbeat() {
        if (heartbeatRunning) return
        heartbeatRunning = true
        val generation = connectGeneration
        thread(name = "bfvpn-heartbeat") {
            runCatching { Thread.sleep(5_000) }
            runCatching {
                val statistics = backend.getStatistics(tunnel)
                heartbeatPreviousRx = statistics.totalRx()
                heartbeatPreviousTx = statistics.totalTx()
                heartbeatPreviousAt = System.currentTimeMillis()
            }
            // This loop condition does not check the generation, so the check after each sleep is
            // what stops a superseded heartbeat.
            while (heartbeatRunning && connected) {
                runCatching { Thread.sleep(60_000) }
                if (!heartbeatRunning || !connected || generation != connectGeneration) break
                val token = activeToken ?: break
                try {
                    val now = System.currentTimeMillis()
                    val statistics = backend.getStatistics(tunnel)
                    val rx = statistics.totalRx()
                    val tx = statistics.totalTx()
                    var downMbps: Double? = null
                    var upMbps: Double? = null
                    var sampleSeconds: Int? = null
                    if (heartbeatPreviousAt > 0 && rx >= heartbeatPreviousRx && tx >= heartbeatPreviousTx) {
                        val elapsedMs = (now - heartbeatPreviousAt).coerceAtLeast(1L)
                        val seconds = elapsedMs / 1000.0
                        // Example: 75,000,000 bytes over 60,000 ms gives 75,000,000 × 8 / 60 s /
                        // 1,000,000 = 10.0 Mbps.
                        downMbps = ((rx - heartbeatPreviousRx) * 8.0 / seconds / 1_000_000.0).coerceAtLeast(0.0)
                        upMbps = ((tx - heartbeatPreviousTx) * 8.0 / seconds / 1_000_000.0).coerceAtLeast(0.0)
                        // The interval is sent in whole seconds, clamped to 1–3600. A normal 60 s
                        // sleep gives about 60.
                        sampleSeconds = (elapsedMs / 1000L).coerceIn(1L, 3600L).toInt()
                    }
                    heartbeatPreviousRx = rx
                    heartbeatPreviousTx = tx
                    heartbeatPreviousAt = now
                    val response = api.heartbeat(
                        token,
                        vpnPublicIp,
                        downMbps,
                        upMbps,
                        sampleSeconds,
                        activeServerId.takeIf { it > 0 }
                    )
                    // A kill request from the panel clears the desire flag first, so the watcher
                    // does not reconnect, then runs the full disconnect.
                    if (response.killRequested) {
                        prefs.vpnDesiredConnected = false
                        disconnect("Connection ended by administrator")
                        break
                    }
                } catch (error: Throwable) {
                    if (isSessionRejected(error)) {
                        RemoteDebug.log(this, "session_expired_heartbeat", error.message.orEmpty())
                        expireSession()
                        break
                    }
                    // Panel health/API failures must never disconnect an encrypted tunnel.
                    RemoteDebug.log(this, "heartbeat_retry", "Panel heartbeat failed; VPN remains connected: ${error.message.orEmpty()}")
                    broadcastStatus(14, "Panel heartbeat unavailable · VPN remains connected")
                    continue
                }
            }
            if (generation == connectGeneration) heartbeatRunning = false
        }
    }


    /**
     * The user's saved intent is the only input to the keep-alive decision. The current tunnel
     * state does not affect it.
     */
    private fun shouldKeepVpnConnected(): Boolean = prefs.vpnDesiredConnected

    /**
     * Every 4 s while a connection is desired and the network is usable, this syncs the flags to
     * the backend state. If the tunnel is down and no connect is running, it starts one at most
     * once per 8 s.
     */
    private fun startReconnectWatcher() {
        if (reconnectWatcherRunning) return
        reconnectWatcherRunning = true
        thread(name = "bfvpn-reconnect-watch") {
            while (reconnectWatcherRunning) {
                try {
                    if (shouldKeepVpnConnected()) {
                        if (!networkAvailable) {
                            Thread.sleep(4_000)
                            continue
                        }
                        val state = runCatching { backend.getState(tunnel) }.getOrNull()
                        if (state == Tunnel.State.UP) {
                            // Picks up a tunnel the backend reports UP while the flags say
                            // otherwise, such as after the controller was recreated, and restarts
                            // status, stats and heartbeat for it.
                            if (!connected) {
                                connected = true
                                connecting = false
                                updateNotification("Connected · $activeServerName · WireGuard")
                                broadcastStatus(1, "VPN Connected · WireGuard")
                                startStats()
                                startHeartbeat()
                            }
                        } else if (!connecting) {
                            connected = false
                            val now = System.currentTimeMillis()
                            if (now - lastReconnectAttemptAt >= 8_000) {
                                val token = prefs.token
                                val serverId = prefs.lastServerId
                                // An automatic reconnect also needs a saved token, a positive
                                // server id and a granted VPN permission. Otherwise the watcher
                                // just keeps polling.
                                if (!token.isNullOrBlank() && serverId > 0 && VpnService.prepare(this) == null) {
                                    RemoteDebug.log(this, "auto_reconnect", "Restoring server=$serverId auto=${prefs.connectOnBoot}")
                                    // lastReconnectAttemptAt is set inside connect, which keeps
                                    // the next automatic try at least 8 s away.
                                    connect(token, serverId, activeServerName.ifBlank { "Last used PIA location" })
                                }
                            }
                        }
                    }
                    Thread.sleep(4_000)
                } catch (_: InterruptedException) {
                    // An interrupt ends the watcher. Any other error is logged and the loop
                    // continues after a 4 s pause.
                    reconnectWatcherRunning = false
                } catch (error: Throwable) {
                    RemoteDebug.log(this, "reconnect_watch_error", error.message.orEmpty())
                    runCatching { Thread.sleep(4_000) }
                }
            }
        }
    }

    /**
     * Every status broadcast carries the active server and the saved desire flag along with the
     * code and text, so the receiver can rebuild its whole view from any single message.
     */
    private fun broadcastStatus(code: Int, text: String) {
        sendBroadcast(Intent(ACTION_NATIVE_STATUS).apply {
            setPackage(packageName)
            putExtra(EXTRA_NATIVE_CODE, code)
            putExtra(EXTRA_NATIVE_TEXT, text)
            putExtra(EXTRA_ACTIVE_SERVER_ID, activeServerId)
            putExtra(EXTRA_ACTIVE_SERVER_NAME, activeServerName)
            putExtra(EXTRA_DESIRED_CONNECTED, prefs.vpnDesiredConnected)
        })
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Swiping the app away does not stop the service. The watcher is restarted if a connection
        // is desired, and the notification is refreshed.
        if (shouldKeepVpnConnected()) startReconnectWatcher()
        updateNotification(
            if (connected) "Connected · $activeServerName · WireGuard"
            else if (shouldKeepVpnConnected()) "Restoring VPN connection…" else "VPN service active"
        )
        super.onTaskRemoved(rootIntent)
    }

    /**
     * The loops are stopped only through their flags. Each thread notices at its next check: stats
     * within about 1 s, the watcher within about 4 s, and the heartbeat after its current sleep of
     * up to 60 s.
     */
    override fun onDestroy() {
        RemoteDebug.log(this, "vpn_controller_destroyed", "desired=${prefs.vpnDesiredConnected} connected=$connected connecting=$connecting")
        heartbeatRunning = false
        statsRunning = false
        reconnectWatcherRunning = false
        unregisterNetworkMonitor()
        super.onDestroy()
    }

    private fun createChannel() {
        // Notification channels exist only from Android 8.0 (API 26) on. Earlier versions ignore
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(
                NotificationChannel(channelId, "VPN connection", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    /**
     * Reposts with the foreground id 1001, replacing the notification from startForeground instead
     * of adding a second one.
     */
    private fun updateNotification(text: String) {
        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(1001, notification(text))
    }

    /**
     * setOngoing uses the connected flag read at build time, so the notification can only be
     * swiped away while it was built in a disconnected state. Tapping it opens MainActivity.
     */
    private fun notification(text: String): Notification = NotificationCompat.Builder(this, channelId)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(prefs.appBrandName)
        .setContentText(text)
        .setContentIntent(
            PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
        .setOngoing(connected)
        .setOnlyAlertOnce(true)
        .build()

    /**
     * All backend calls share this one tunnel object, so the backend only ever manages a single
     * tunnel for this service. State changes are only logged, and the flags are driven by the code
     * paths above.
     */
    private val tunnel = object : Tunnel {
        override fun getName(): String = "bfvpn"
        override fun onStateChange(newState: Tunnel.State) {
            RemoteDebug.log(this@BfmVpnService, "wireguard_state", newState.name)
        }
    }
}
