package com.solrovia.vpn

import android.app.NotificationChannel

internal object ExternalSyntheticApiModelOutline0 {
    /**
     * Wraps the NotificationChannel constructor, which needs API 26 or later.
     */
    fun m(s: String, sequence: CharSequence, i: Int): NotificationChannel {
        return NotificationChannel(s, sequence, i)
    }

    fun m() {}
}
