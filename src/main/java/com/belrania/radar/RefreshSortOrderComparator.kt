/*
 * Only when the wrapped comparator returns 0 does this order nodes by ascending sortOrder; any
 * nonzero earlier result wins.
 */
package com.belrania.radar

import com.belrania.radar.data.Node

class RefreshSortOrderComparator(
    private val previous: Comparator<Node>,
) : Comparator<Node> {
    override fun compare(a: Node, b: Node): Int {
        val previousOrder = previous.compare(a, b)
        if (previousOrder != 0) return previousOrder
        return compareValues(a.sortOrder, b.sortOrder)
    }
}
