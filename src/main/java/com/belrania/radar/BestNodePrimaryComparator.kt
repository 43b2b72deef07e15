/*
 * Uses the wrapped comparator first, and only when it returns 0 puts primary nodes ahead of
 * non-primary ones.
 */
package com.belrania.radar

import com.belrania.radar.data.Node

class BestNodePrimaryComparator(
    private val previous: Comparator<Node>,
) : Comparator<Node> {
    override fun compare(a: Node, b: Node): Int {
        val latencyOrder = previous.compare(a, b)
        if (latencyOrder != 0) return latencyOrder
        // Primary maps to 0 and other nodes map to 1, so primary comes first.
        return compareValues(if (a.primary) 0 else 1, if (b.primary) 0 else 1)
    }
}
