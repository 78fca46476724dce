/*
 * Plain value holder: ok flag, status text, optional account label, failover flag and message.
 */
package com.solrovia.vpn.api

/**
 * Being a data class, equality and copy() cover all five fields.
 */
data class PiaHealthResult(
    val ok: Boolean,
    val status: String,
    val accountLabel: String?,
    val failedOver: Boolean,
    val message: String,
)
