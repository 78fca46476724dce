package com.solrovia.vpn

import android.app.Application
import android.content.Intent
import androidx.core.content.ContextCompat
import com.solrovia.vpn.storage.Prefs
import com.solrovia.vpn.vpn.BfmVpnService
import com.wireguard.android.backend.GoBackend

class BfmApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        // Restores the tunnel only when a non-blank token and a positive last server id are
        // stored; otherwise the always-on request is ignored.
        GoBackend.setAlwaysOnCallback {
            val prefs = Prefs(this)

            val token = prefs.token
            if (token.isNullOrBlank()) return@setAlwaysOnCallback

            // Must have a last server selected. If not, do nothing.
            val serverId = prefs.lastServerId
            if (serverId <= 0) return@setAlwaysOnCallback

            // Remember that the VPN should be connected, then ask the service to restore it
            prefs.vpnDesiredConnected = true

            val i = Intent(this, BfmVpnService::class.java).apply {
                action = BfmVpnService.ACTION_RESTORE
            }

            // A foreground start, so the service must call startForeground soon after receiving
            // the RESTORE action.
            ContextCompat.startForegroundService(this, i)
        }
    }
}
