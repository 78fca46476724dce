package com.solrovia.vpn.api

/**
 * A provisioned WireGuard endpoint: region, server endpoint and key, the peer's address and
 * the DNS server to use.
 */
data class WireGuardProvision(
    val regionId: String?,
    val regionName: String,
    val endpointIp: String,
    val endpointHostname: String,
    val peerIp: String,
    val serverKey: String,
    val serverPort: Int,
    val dnsServer: String
)
