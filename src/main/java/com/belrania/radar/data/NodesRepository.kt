/*
 * Serializes node-table fetches behind a mutex and reuses the last result while it is younger than
 * the reuse window, so callers queued on the lock get the fresh table instead of each calling the
 * API again.
 */
package com.belrania.radar.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 节点表持有者：多处要节点表时都走这里，2 秒内的重复取用走缓存，不重打后端。
 */
class NodesRepository(private val api: Api = Api()) {

    private val lock = Mutex()

    @Volatile private var cached: NodeDirectory? = null
    @Volatile private var fetchedAt: Long = 0L

    /** 取节点表。[force] 跳过 2 秒重复取用缓存。api.nodes() 抛出的异常原样上抛，不缓存。 */
    suspend fun fetch(force: Boolean = false): NodeDirectory = lock.withLock {
        val now = System.currentTimeMillis()
        val hit = cached
        // Within the window and without force, the cached table is returned with no network call.
        if (hit != null && now - fetchedAt < FETCH_REUSE_WINDOW_MS && !force) return hit
        val dir = withContext(Dispatchers.IO) { api.nodes() }
        cached = dir
        // The timestamp is taken after the request completes, so the window counts from when the
        // data arrived.
        fetchedAt = System.currentTimeMillis()
        return dir
    }

    companion object {
        /** 2 秒内的重复取用缓存。不持久化。 */
        private const val FETCH_REUSE_WINDOW_MS = Config.NODES_MIN_INTERVAL_MS

        @Volatile private var sharedInstance: NodesRepository? = null

        /** 进程级共享实例。 */
        fun shared(): NodesRepository = sharedInstance ?: synchronized(this) {
            sharedInstance ?: NodesRepository().also { sharedInstance = it }
        }
    }
}
