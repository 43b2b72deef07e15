package com.belrania.radar.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the control panel, which is not on this machine. It serves the endpoints that Api
 * calls, on loopback at the port of the `radar.base` setting, and computes its answers:
 *  - sign-in (a stand-in): a username's first login sets its password, later ones must match it;
 *    the token it hands out is the only one /v1/account and /api/redeem/self accept;
 *  - billing (a stand-in that answers unpaid): a new account's expiry is already past, and every
 *    card is refused unless a test's own call ([markPaid]) has marked it paid; a paid card redeems
 *    once and moves the expiry forward by its hours;
 *  - nodes from panel/nodes.json, listening on the online nodes' ports (unless `"listen": false`)
 *    so the latency probe measures something; /v1/nodes/events sends the table when a client
 *    connects and whenever [updateNode] changes it, with keepalive comments between;
 *  - updates: none until [publish]; /v1/android/latest then describes the bytes /v1/android/apk serves.
 */
object Panel {
    private const val KEEPALIVE_MS = 15_000L

    private class Account(val password: String, var expireAt: Long)
    private class Update(val versionCode: Int, val versionName: String, val notes: String, val apk: ByteArray, val served: ByteArray)

    private val accounts = ConcurrentHashMap<String, Account>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val paidCards = ConcurrentHashMap<String, Int>()
    private val lock = Object()
    private var table = loadTable()
    private var revision = 1L
    @Volatile private var update: Update? = null
    private var server: HttpServer? = null

    /** Starts the panel and the node listeners once per process. */
    @Synchronized
    fun start() {
        if (server != null) return
        val port = URI(System.getProperty("radar.base") ?: "http://127.0.0.1:17218").port
        val loopback = InetAddress.getLoopbackAddress()
        server = HttpServer.create(InetSocketAddress(loopback, port), 0).apply {
            executor = Executors.newCachedThreadPool { r -> Thread(r, "panel").apply { isDaemon = true } }
            createContext("/api/login") { respond(it, login(body(it))) }
            createContext("/v1/account") { respond(it, account(it)) }
            createContext("/api/redeem/self") { respond(it, redeem(it)) }
            createContext("/v1/nodes/events", ::events)
            createContext("/v1/nodes") { respond(it, 200 to directory()) }
            createContext("/v1/android/latest") { respond(it, latest()) }
            createContext("/v1/android/apk", ::apk)
            start()
        }
        val nodes = loadTable().getJSONArray("nodes")
        for (i in 0 until nodes.length()) {
            val node = nodes.getJSONObject(i)
            if (node.optString("status") != "online" || !node.optBoolean("listen", true)) continue
            val socket = ServerSocket(node.getInt("port"), 50, loopback)
            thread(isDaemon = true, name = "node-${node.getString("id")}") {
                while (true) runCatching { socket.accept().close() }
            }
        }
    }

    /** Forgets accounts, tokens, cards and the published update, and restores the node table. */
    fun reset() {
        accounts.clear(); tokens.clear(); paidCards.clear(); update = null
        changeTable { table = loadTable() }
    }

    /** A test's own call: marks [card] paid for [hours]. */
    fun markPaid(card: String, hours: Int) { paidCards[card] = hours }

    /** Sets one field of one node and pushes the new table to the event stream. */
    fun updateNode(id: String, key: String, value: Any) = changeTable {
        val nodes = table.getJSONArray("nodes")
        for (i in 0 until nodes.length()) if (nodes.getJSONObject(i).getString("id") == id) nodes.getJSONObject(i).put(key, value)
    }

    /** Publishes an update; [served] is what /v1/android/apk sends (the [apk] itself unless a test corrupts it). */
    fun publish(versionCode: Int, versionName: String, apk: ByteArray, served: ByteArray = apk, notes: String = "") {
        update = Update(versionCode, versionName, notes, apk, served)
    }

    private fun loadTable(): JSONObject =
        JSONObject(Panel::class.java.getResourceAsStream("/panel/nodes.json")!!.readBytes().toString(Charsets.UTF_8))

    private fun changeTable(change: () -> Unit) = synchronized(lock) {
        change()
        revision++
        lock.notifyAll()
    }

    private fun now() = System.currentTimeMillis() / 1000

    private fun directory(): JSONObject = synchronized(lock) {
        JSONObject(table.toString()).put("schema", 1).put("revision", revision).put("sequence", revision).put("generated_at", now())
    }

    private fun login(req: JSONObject): Pair<Int, JSONObject> {
        val user = req.optString("username")
        val password = req.optString("password")
        if (user.isBlank() || password.isBlank()) return 422 to detail("缺少账号或密码")
        val account = accounts.getOrPut(user) { Account(password, now() - 1) }
        if (account.password != password) return 401 to detail("账号或密码错误")
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        return 200 to JSONObject().put("token", token)
    }

    private fun account(ex: HttpExchange): Pair<Int, JSONObject> {
        val user = user(ex) ?: return 401 to detail("未登录")
        return 200 to accountJson(user)
    }

    private fun accountJson(user: String): JSONObject {
        val expireAt = accounts.getValue(user).expireAt
        return JSONObject().put("ok", true).put("user", user).put("enabled", true)
            .put("expire_at", expireAt).put("remain_sec", expireAt - now())
    }

    private fun redeem(ex: HttpExchange): Pair<Int, JSONObject> {
        val user = user(ex) ?: return 401 to detail("未登录")
        val hours = paidCards.remove(body(ex).optString("card")) ?: return 400 to detail("卡密无效或未付款")
        val account = accounts.getValue(user)
        account.expireAt = maxOf(account.expireAt, now()) + hours * 3600L
        return 200 to accountJson(user).put("message", "续费成功，增加 $hours 小时")
    }

    private fun latest(): Pair<Int, JSONObject> {
        val u = update ?: return 404 to detail("未发布安装包")
        val sha256 = MessageDigest.getInstance("SHA-256").digest(u.apk).joinToString("") { "%02x".format(it) }
        return 200 to JSONObject().put("package", "com.belrania.radar").put("versionCode", u.versionCode)
            .put("versionName", u.versionName).put("sha256", sha256).put("size", u.apk.size).put("releaseNotes", u.notes)
    }

    private fun apk(ex: HttpExchange) {
        val bytes = update?.served ?: return respond(ex, 404 to detail("未发布安装包"))
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun events(ex: HttpExchange) {
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        var sent = -1L
        try {
            while (true) {
                val (rev, frame) = synchronized(lock) {
                    if (revision == sent) lock.wait(KEEPALIVE_MS)
                    revision to "data: ${directory()}\n\n"
                }
                ex.responseBody.write((if (rev != sent) frame else ": keepalive\n\n").toByteArray())
                ex.responseBody.flush()
                sent = rev
            }
        } catch (_: IOException) {
        } finally {
            ex.close()
        }
    }

    private fun user(ex: HttpExchange): String? =
        tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()]

    private fun body(ex: HttpExchange) = runCatching { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }
        .getOrDefault(JSONObject())

    private fun detail(text: String) = JSONObject().put("detail", text)

    private fun respond(ex: HttpExchange, answer: Pair<Int, JSONObject>) {
        val bytes = answer.second.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(answer.first, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
