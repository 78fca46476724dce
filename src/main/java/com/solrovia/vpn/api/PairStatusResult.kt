package com.solrovia.vpn.api

/**
 * Status of a pairing code. [token], [userId] and [username] are only present once the code
 * has been redeemed.
 */
data class PairStatusResult(
    val status: String,
    val token: String? = null,
    val userId: Int? = null,
    val username: String? = null
)
