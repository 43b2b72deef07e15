/*
 * Orders nodes by measured latency, lowest first; a missing or negative entry becomes
 * Long.MAX_VALUE, so those nodes sort last.
 */
package com.belrania.radar

import com.belrania.radar.data.Node

class BestNodeLatencyComparator(
    private val latency: Map<String, Long>,
) : Comparator<Node> {
    override fun compare(a: Node, b: Node): Int {
        val av = latency[a.id]?.takeIf { it >= 0 } ?: Long.MAX_VALUE
        val bv = latency[b.id]?.takeIf { it >= 0 } ?: Long.MAX_VALUE
        return compareValues(av, bv)
    }
}
