/*
 * Lists installed apps that have a launcher activity as label and package pairs, with one entry
 * per package, sorted by label without regard to case.
 */
package com.solrovia.vpn.apps

import android.content.Context
import android.content.Intent

object InstalledApps {
    fun launcherApps(context: Context): List<InstalledApp> {
        val pm = context.packageManager
        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // A package with several launcher activities is kept once, and distinctBy keeps the first
        // one seen, so that activity's label is used.
        return pm.queryIntentActivities(launcherIntent, 0)
            .map { resolveInfo ->
                InstalledApp(
                    label = resolveInfo.loadLabel(pm).toString(),
                    packageName = resolveInfo.activityInfo.packageName,
                )
            }
            .distinctBy { app -> app.packageName }
            .sortedBy { app -> app.label.lowercase() }
    }
}
