/*
 * Parses the node-list JSON into an immutable directory: from() drops malformed entries, and
 * serverOffsetMillis() compares the seconds-based generated_at against the local clock in
 * milliseconds.
 */
package com.belrania.radar.data

import org.json.JSONArray
import org.json.JSONObject

/** 后端 /api/nodes 的整张表。 */
data class NodeDirectory(
    val schema: Int,
    val revision: Long,
    val sequence: Long,
    val generatedAt: Long,
    val dns: List<String>,
    val nodes: List<Node>,
) {
    /** 以 generated_at 推出的近似"后端时钟相对本机时钟的偏移"（毫秒，可正可负）；generated_at 缺失时为 null。 */
    fun serverOffsetMillis(nowMillis: Long = System.currentTimeMillis()): Long? =
        if (generatedAt > 0) nowMillis - generatedAt * 1000 else null

    companion object {
        /**
         * Missing arrays become empty lists, and absent numeric fields default to 0 or -1 instead
         * of throwing.
         */
        fun from(text: String): NodeDirectory {
            val o = JSONObject(text)
            val dns = o.optJSONArray("dns") ?: JSONArray()
            val dnsList = ArrayList<String>(dns.length()).apply {
                for (i in 0 until dns.length()) add(dns.optString(i))
            }
            val arr = o.optJSONArray("nodes") ?: JSONArray()
            val list = ArrayList<Node>(arr.length())
            for (i in 0 until arr.length()) {
                // Array entries that are not objects are skipped rather than failing the whole
                // parse.
                val item = arr.optJSONObject(i) ?: continue
                val node = Node.from(item)
                // Keeps only nodes with a non-empty id and host and a port from 1 to 65535; for
                // example, port 0 or 70000 drops the node.
                if (node.id.isNotEmpty() && node.host.isNotEmpty() && node.port in 1..65535) list.add(node)
            }
            return NodeDirectory(
                schema = o.optInt("schema", 0),
                revision = o.optLong("revision", -1L),
                sequence = o.optLong("sequence", -1L),
                generatedAt = o.optLong("generated_at", 0L),
                dns = dnsList,
                nodes = list,
            )
        }
    }
}
