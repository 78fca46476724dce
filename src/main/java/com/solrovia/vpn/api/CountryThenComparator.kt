package com.solrovia.vpn.api

import com.solrovia.vpn.model.Server
import kotlin.comparisons.compareValues

/**
 * Applies [first], then breaks ties by country.
 */
class CountryThenComparator(private val first: Comparator<Server>) : Comparator<Server> {
    override fun compare(a: Server, b: Server): Int {
        val result = first.compare(a, b)
        if (result != 0) return result
        // Countries compare in natural string order. A null country, if allowed, sorts first.
        return compareValues(a.country, b.country)
    }
}
