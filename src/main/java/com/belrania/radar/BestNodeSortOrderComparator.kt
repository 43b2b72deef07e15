/*
 * Adds a final tiebreak: when the wrapped comparator returns 0, nodes are ordered by ascending
 * sortOrder.
 */
package com.belrania.radar

import com.belrania.radar.data.Node

class BestNodeSortOrderComparator(
    private val previous: Comparator<Node>,
) : Comparator<Node> {
    override fun compare(a: Node, b: Node): Int {
        val primaryOrder = previous.compare(a, b)
        if (primaryOrder != 0) return primaryOrder
        // Equal sortOrder values return 0, so the two nodes count as equal.
        return compareValues(a.sortOrder, b.sortOrder)
    }
}
