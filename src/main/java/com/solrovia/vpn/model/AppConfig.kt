/*
 * Holds branding, intro, theme, layout and update-notice values as one immutable record.
 */
package com.solrovia.vpn.model

data class AppConfig(
    val brandName: String,
    val splashSubtitle: String,
    val introEnabled: Boolean,
    val apkTheme: String,
    val appLayout: String,
    val currentVersion: String,
    val updateUrl: String,
    val updateMessage: String
)
