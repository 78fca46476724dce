package com.solrovia.vpn.api

/**
 * Result of reporting an in-app VPN speed-test.
 */
data class SpeedTestReportResult(val ok: Boolean)
