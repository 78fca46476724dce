package com.solrovia.vpn.api

/**
 * Start of a device pairing: [code] is the pair code to display, [expiresInSeconds] the length
 * of the pairing window.
 */
data class PairStartResult(
    val code: String,
    val expiresInSeconds: Int
)
