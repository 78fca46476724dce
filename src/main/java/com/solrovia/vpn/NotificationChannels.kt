/*
 * Wraps the platform NotificationChannel constructor, passing id, name and importance straight
 * through.
 */
package com.solrovia.vpn

import android.app.NotificationChannel

internal object NotificationChannels {
    fun create(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    fun m() {}
}
