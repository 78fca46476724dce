package com.solrovia.vpn.api

import com.solrovia.vpn.model.Server
import kotlin.comparisons.compareValues

/**
 * Applies [first], then breaks ties by name.
 */
class NameThenComparator(private val first: Comparator<Server>) : Comparator<Server> {
    override fun compare(a: Server, b: Server): Int {
        val result = first.compare(a, b)
        if (result != 0) return result
        // Name is the final tie-break. Fully equal servers compare as 0 and keep their relative
        // order in a stable sort.
        return compareValues(a.name, b.name)
    }
}
