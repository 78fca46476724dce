package com.solrovia.vpn.api

/**
 * VPN profile payload: the OpenVPN configs ([ovpn], optional [tcpOvpn] and [strongOvpn]) and
 * the VPN credentials.
 */
data class ProfilePayload(
    val ovpn: String,
    val tcpOvpn: String?,
    val strongOvpn: String?,
    val vpnUsername: String,
    val vpnPassword: String,
)
