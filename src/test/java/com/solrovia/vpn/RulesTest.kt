/*
 * Checks the server sort order, favourite toggling and the freshness rule for a measured speed
 * directly on the comparators and Prefs, with no panel or activity involved.
 */
package com.solrovia.vpn

import com.solrovia.vpn.api.CityThenComparator
import com.solrovia.vpn.api.CountryThenComparator
import com.solrovia.vpn.api.NameThenComparator
import com.solrovia.vpn.api.StreamingDescendingComparator
import com.solrovia.vpn.model.Server
import com.solrovia.vpn.storage.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val prefs = Prefs(RuntimeEnvironment.getApplication())

    @Test fun serversSortStreamingThenCountryCityAndName() {
        fun s(id: Int, name: String, country: String, city: String?, streaming: Boolean) = Server(id, name, country, city, null, null, null, streaming, "")
        val servers = listOf(s(1, "B", "US", "Dallas", false), s(2, "A", "US", "Dallas", false), s(3, "Z", "US", null, false),
            s(4, "C", "DE", "Berlin", false), s(5, "Y", "US", "Austin", true))
        // The comparators wrap one another, with the streaming one innermost; traced, streaming 5
        // leads, then DE 4, then the US servers, with 3 (no city) before Dallas, and there A (2)
        // before B (1).
        val sorted = servers.sortedWith(NameThenComparator(CityThenComparator(CountryThenComparator(StreamingDescendingComparator()))))
        assertEquals(listOf(5, 4, 3, 2, 1), sorted.map { it.id })
    }

    @Test fun favouriteToggles() {
        prefs.toggleFavourite(3)
        prefs.toggleFavourite(5)
        // A second toggle of the same id removes it again, leaving only 5.
        prefs.toggleFavourite(3)
        assertEquals(setOf(5), prefs.favourites())
    }

    @Test fun measuredSpeedIsRecentOnlyWithADownloadWithinSixHours() {
        assertFalse(prefs.hasRecentMeasuredSpeed())
        // A negative download is saved as 0 and a latency of -1 as 0, while the upload of 5.0 is
        // kept.
        prefs.saveMeasuredSpeed(-2.0, 5.0, -1)
        assertEquals(listOf(0.0, 5.0), listOf(prefs.lastMeasuredDownloadMbps, prefs.lastMeasuredUploadMbps))
        assertEquals(0L, prefs.lastMeasuredLatencyMs)
        // A download of 0 does not count as recent, even though it was just saved.
        assertFalse(prefs.hasRecentMeasuredSpeed())
        prefs.saveMeasuredSpeed(42.0, 5.0, 30)
        assertTrue(prefs.hasRecentMeasuredSpeed())
        // Six hours and one second ago falls outside the default window but inside the seven-hour
        // one passed below.
        prefs.lastMeasuredSpeedAt = System.currentTimeMillis() - 6L * 60 * 60 * 1000 - 1000
        assertFalse(prefs.hasRecentMeasuredSpeed())
        assertTrue(prefs.hasRecentMeasuredSpeed(7L * 60 * 60 * 1000))
    }
}
