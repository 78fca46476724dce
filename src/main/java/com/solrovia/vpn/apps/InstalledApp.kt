/*
 * Holds one launchable app's display label and its package name.
 */
package com.solrovia.vpn.apps

data class InstalledApp(val label: String, val packageName: String)
