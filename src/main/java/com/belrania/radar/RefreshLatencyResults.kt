/*
 * Probes every candidate node concurrently on the IO dispatcher and returns the probe results in
 * the same order as the candidates.
 */
package com.belrania.radar

import com.belrania.radar.data.Node
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun refreshLatencyResults(candidates: List<Node>, model: MainViewModel): List<Pair<String, Long>> =
    coroutineScope {
        candidates.map { node ->
            async(Dispatchers.IO) { model.probeNode(node) }
        }.awaitAll()
    }
