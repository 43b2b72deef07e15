/*
 * Measures one node's latency through the api and returns it paired with the node's id.
 */
package com.belrania.radar

import com.belrania.radar.data.Node

fun MainViewModel.probeNode(node: Node): Pair<String, Long> {
    return node.id to api.probeLatency(node.host, node.port)
}
