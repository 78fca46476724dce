/*
 * Wraps one private SharedPreferences file as typed properties, and each getter falls back to a
 * fixed default when its key is absent. Every setter and helper writes through apply(), so a
 * change is visible in memory at once and reaches disk asynchronously. Doubles are kept as raw
 * long bits, and speed figures are clamped to non-negative on write. saveMeasuredSpeed writes all
 * four speed keys in one edit, which hasRecentMeasuredSpeed then reads back. String sets back the
 * bypass list and the favourites, and favourites are stored as decimal strings.
 */
package com.solrovia.vpn.storage

import android.content.Context

class Prefs(context: Context) {
    /**
     * Single backing file for every property; each access reads it afresh, so this class keeps no
     * cached copy.
     */
    private val p = context.getSharedPreferences("vpn_settings", Context.MODE_PRIVATE)

    /**
     * A null read means no token is stored; setting null removes the key.
     */
    var token: String?
        get() = p.getString("token", null)
        set(v) = p.edit().putString("token", v).apply()

    var username: String?
        get() = p.getString("username", null)
        set(v) = p.edit().putString("username", v).apply()

    var connectOnBoot: Boolean
        get() = p.getBoolean("connect_on_boot", false)
        set(v) = p.edit().putBoolean("connect_on_boot", v).apply()

    var autoReconnect: Boolean
        get() = p.getBoolean("auto_reconnect", true)
        set(v) = p.edit().putBoolean("auto_reconnect", v).apply()

    var vpnDesiredConnected: Boolean
        get() = p.getBoolean("vpn_desired_connected", false)
        set(v) = p.edit().putBoolean("vpn_desired_connected", v).apply()

    var autoWifi: Boolean
        get() = p.getBoolean("auto_wifi", true)
        set(v) = p.edit().putBoolean("auto_wifi", v).apply()

    var autoMobile: Boolean
        get() = p.getBoolean("auto_mobile", true)
        set(v) = p.edit().putBoolean("auto_mobile", v).apply()

    // Doubles are stored as their raw long bits, since SharedPreferences has no double type.
    var lastMeasuredDownloadMbps: Double
        get() = java.lang.Double.longBitsToDouble(p.getLong("last_measured_download_bits", java.lang.Double.doubleToRawLongBits(0.0)))
        set(v) = p.edit().putLong("last_measured_download_bits", java.lang.Double.doubleToRawLongBits(v.coerceAtLeast(0.0))).apply()

    /**
     * Same encoding as download: setting -3.5 stores the bits of 0.0, and a missing key reads back
     * as 0.0.
     */
    var lastMeasuredUploadMbps: Double
        get() = java.lang.Double.longBitsToDouble(p.getLong("last_measured_upload_bits", java.lang.Double.doubleToRawLongBits(0.0)))
        set(v) = p.edit().putLong("last_measured_upload_bits", java.lang.Double.doubleToRawLongBits(v.coerceAtLeast(0.0))).apply()

    /**
     * Negative latencies are clamped to 0 on write; 0 is also what an unset key reads as.
     */
    var lastMeasuredLatencyMs: Long
        get() = p.getLong("last_measured_latency_ms", 0L)
        set(v) = p.edit().putLong("last_measured_latency_ms", v.coerceAtLeast(0L)).apply()

    /**
     * Epoch milliseconds of the last measurement, where 0 means none; saveMeasuredSpeed stamps it
     * from the clock itself.
     */
    var lastMeasuredSpeedAt: Long
        get() = p.getLong("last_measured_speed_at", 0L)
        set(v) = p.edit().putLong("last_measured_speed_at", v.coerceAtLeast(0L)).apply()

    /**
     * Puts all four speed keys in one editor so they are applied together; the clamps mirror the
     * individual setters.
     */
    fun saveMeasuredSpeed(downloadMbps: Double, uploadMbps: Double, latencyMs: Long) {
        p.edit()
            .putLong("last_measured_download_bits", java.lang.Double.doubleToRawLongBits(downloadMbps.coerceAtLeast(0.0)))
            .putLong("last_measured_upload_bits", java.lang.Double.doubleToRawLongBits(uploadMbps.coerceAtLeast(0.0)))
            .putLong("last_measured_latency_ms", latencyMs.coerceAtLeast(0L))
            .putLong("last_measured_speed_at", System.currentTimeMillis())
            .apply()
    }

    /**
     * The default age is 6*60*60*1000 = 21,600,000 ms, six hours. The result is true only when a
     * timestamp exists, it is no older than maxAgeMs and the stored download rate is positive; a
     * save made 7 hours ago at 50 Mbps returns false under the default.
     */
    fun hasRecentMeasuredSpeed(maxAgeMs: Long = 6L * 60L * 60L * 1000L): Boolean {
        val at = lastMeasuredSpeedAt
        return at > 0L && System.currentTimeMillis() - at <= maxAgeMs && lastMeasuredDownloadMbps > 0.0
    }

    var wireGuardSmallPackets: Boolean
        get() = p.getBoolean("wg_small_packets", false)
        set(v) = p.edit().putBoolean("wg_small_packets", v).apply()

    var notifications: Boolean
        get() = p.getBoolean("notifications", true)
        set(v) = p.edit().putBoolean("notifications", v).apply()

    /**
     * A missing key gives "FASTEST"; the elvis covers getString's nullable return type.
     */
    var connectionMode: String
        get() = p.getString("connection_mode", "FASTEST") ?: "FASTEST"
        set(v) = p.edit().putString("connection_mode", v).apply()

    /**
     * 0 is what both server ids read as when nothing has been stored.
     */
    var selectedServerId: Int
        get() = p.getInt("selected_server_id", 0)
        set(v) = p.edit().putInt("selected_server_id", v).apply()

    var lastServerId: Int
        get() = p.getInt("last_server_id", 0)
        set(v) = p.edit().putInt("last_server_id", v).apply()

    var introSeen: Boolean
        get() = p.getBoolean("intro_seen", false)
        set(v) = p.edit().putBoolean("intro_seen", v).apply()

    /**
     * These branding, theme and layout getters fall back to built-in strings until a value is
     * written.
     */
    var appBrandName: String
        get() = p.getString("app_brand_name", "Northwind Shield") ?: "Northwind Shield"
        set(v) = p.edit().putString("app_brand_name", v).apply()

    var appSplashSubtitle: String
        get() = p.getString("app_splash_subtitle", "Secure streaming-first VPN access") ?: "Secure streaming-first VPN access"
        set(v) = p.edit().putString("app_splash_subtitle", v).apply()

    var appIntroEnabled: Boolean
        get() = p.getBoolean("app_intro_enabled", true)
        set(v) = p.edit().putBoolean("app_intro_enabled", v).apply()

    var appTheme: String
        get() = p.getString("app_theme", "luxe_command") ?: "luxe_command"
        set(v) = p.edit().putString("app_theme", v).apply()

    var appLayout: String
        get() = p.getString("app_layout", "layout_default") ?: "layout_default"
        set(v) = p.edit().putString("app_layout", v).apply()

    /**
     * Null means no update version has been dismissed.
     */
    var dismissedUpdateVersion: String?
        get() = p.getString("dismissed_update_version", null)
        set(v) = p.edit().putString("dismissed_update_version", v).apply()

    var permissionPromptDone: Boolean
        get() = p.getBoolean("permission_prompt_done", false)
        set(v) = p.edit().putBoolean("permission_prompt_done", v).apply()

    var pairingCode: String?
        get() = p.getString("pairing_code", null)
        set(v) = p.edit().putString("pairing_code", v).apply()

    /**
     * Stored as given with no clamping, unlike the speed timestamp.
     */
    var pairingStartedAt: Long
        get() = p.getLong("pairing_started_at", 0L)
        set(v) = p.edit().putLong("pairing_started_at", v).apply()

    /**
     * toSet() copies the set from getStringSet so callers never hold the stored instance; a
     * missing key yields an empty set.
     */
    fun bypassPackages(): Set<String> = p.getStringSet("bypass_packages", emptySet())?.toSet() ?: emptySet()
    /**
     * Replaces the whole stored set; an empty set is stored as empty rather than removing the key.
     */
    fun setBypassPackages(values: Set<String>) = p.edit().putStringSet("bypass_packages", values).apply()

    /**
     * Entries that fail toIntOrNull are dropped on read, so a stored {"3","x"} reads as {3}.
     */
    fun favourites(): Set<Int> = p.getStringSet("favourites", emptySet())?.mapNotNull { it.toIntOrNull() }?.toSet() ?: emptySet()
    /**
     * Flips membership: add returns false when the id is already present, so it is removed
     * instead; favourites {3,7} toggled with 7 become {3}.
     */
    fun toggleFavourite(id: Int) {
        val set = favourites().toMutableSet()
        if (!set.add(id)) set.remove(id)
        // A fresh set is built and written each time, never the instance returned by getStringSet.
        p.edit().putStringSet("favourites", set.map { it.toString() }.toSet()).apply()
    }
}
