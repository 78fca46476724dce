/*
 * Holds the panel's relative API paths and turns a path into a full URL under a base that can be
 * overridden.
 */
package com.solrovia.vpn.config

object UrlConfig {
    // Base URL of the panel and its API; the system property panel.base.url points it elsewhere.
    const val PANEL_BASE_URL = "https://panel.example/@operator"

    /**
     * Paths are relative and have no leading slash, because url adds the separator.
     */
    const val API_PAIR_START = "api/pair_start.php"
    const val API_PAIR_STATUS = "api/pair_status.php"
    const val API_LOGIN = "api/login.php"
    const val API_APP_CONFIG = "api/app_config.php"
    const val API_PROFILE = "api/profile.php"
    const val API_CONNECT = "api/connect.php"
    const val API_HEARTBEAT = "api/heartbeat.php"
    const val API_DISCONNECT = "api/disconnect.php"
    const val API_DIAGNOSTIC_REPORT = "api/diagnostic_report.php"
    const val API_WIREGUARD = "api/wireguard.php"
    const val API_SPEED_TEST = "api/speed_test.php"
    const val API_PIA_HEALTH = "api/pia_health.php"
    const val API_SERVERS = "api/servers.php"
    const val API_DEVICE_INFO = "api/device_info.php"
    const val API_LOGOUT = "api/logout.php"

    /**
     * The base is read again on every call, so a change to the property applies to the next call.
     * For example, url(API_LOGIN) gives the base, then "/", then "api/login.php".
     */
    fun url(path: String): String {
        return "${System.getProperty("panel.base.url") ?: PANEL_BASE_URL}/$path"
    }

    /**
     * Gives the same result as url.
     */
    fun endpoint(path: String): String = url(path)
}
