package com.solrovia.vpn.api

import com.solrovia.vpn.model.Server
import kotlin.comparisons.compareValues

/**
 * Applies [first], then breaks ties by city, treating a missing city as empty.
 */
class CityThenComparator(private val first: Comparator<Server>) : Comparator<Server> {
    override fun compare(a: Server, b: Server): Int {
        val result = first.compare(a, b)
        if (result != 0) return result
        // Mapping null to "" makes servers without a city sort first among ties.
        return compareValues(a.city ?: "", b.city ?: "")
    }
}
