package com.solrovia.vpn.api

/**
 * Result of a heartbeat ping. `killRequested` is true when the server asks the app to tear the
 * VPN down.
 */
data class HeartbeatResult(val killRequested: Boolean)
