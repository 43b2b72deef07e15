/*
 * Puts selectable nodes before unselectable ones and ignores every other field, so two selectable
 * nodes compare equal.
 */
package com.belrania.radar

import com.belrania.radar.data.Node

class SelectableComparator : Comparator<Node> {
    override fun compare(a: Node, b: Node): Int {
        return compareValues(if (a.selectable) 0 else 1, if (b.selectable) 0 else 1)
    }
}
