/*
 * Uses latency as a tiebreak after the wrapped comparator, with lower latency first; a missing or
 * negative latency becomes Long.MAX_VALUE, so that node sorts last.
 */
package com.belrania.radar

import com.belrania.radar.data.Node

class LatencyThenComparator(
    private val previous: Comparator<Node>,
    private val latencies: Map<String, Long>,
) : Comparator<Node> {
    override fun compare(a: Node, b: Node): Int {
        val previousOrder = previous.compare(a, b)
        if (previousOrder != 0) return previousOrder
        // For example, 40 against no entry compares 40 with Long.MAX_VALUE, so the measured node
        // comes first.
        val av = latencies[a.id]?.takeIf { it >= 0 } ?: Long.MAX_VALUE
        val bv = latencies[b.id]?.takeIf { it >= 0 } ?: Long.MAX_VALUE
        return compareValues(av, bv)
    }
}
