package com.solrovia.vpn.api

import com.solrovia.vpn.model.Server
import kotlin.comparisons.compareValues

/**
 * Orders streaming servers before non-streaming ones.
 */
class StreamingDescendingComparator : Comparator<Server> {
    /**
     * Arguments are swapped so true sorts before false.
     */
    override fun compare(a: Server, b: Server): Int =
        compareValues(b.streaming, a.streaming)
}
