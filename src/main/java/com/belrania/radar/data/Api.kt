/*
 * Wraps the control-plane HTTP endpoints on one shared OkHttp client. Each call builds a request,
 * and run() executes it and turns a non-2xx status into an ApiException with a localized message
 * before the body is parsed. The node event stream uses a second client with no read or write
 * timeout, and its open Response belongs to the caller. The APK download streams straight to a
 * file. Latency probing skips HTTP and times a raw TCP connect.
 */
package com.belrania.radar.data

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * 控制面 API 客户端，对应服务端的 /api/login、/v1/account、/api/redeem/self、
 * /v1/android/latest 与 /v1/android/apk。需要认证的接口由调用方传入 token。
 */
class Api(private val base: String = Config.BASE) {

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Ordinary calls get bounded timeouts and a transparent retry on connection failure;
     * long-lived streams use streamClient instead.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    fun rawClient(): OkHttpClient = client
    fun baseUrl(): String = base

    /**
     * Stripping every trailing slash from base keeps the join to a single slash, because each path
     * starts with one.
     */
    private fun url(path: String): String = base.trimEnd('/') + path

    /** 执行请求，返回 body 文本；非 2xx 抛 ApiException（携带服务端 detail）。 */
    private fun run(request: Request): String {
        client.newCall(request).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val code = resp.code
                val msg = errorMessage(code, body)
                throw ApiException(code, msg)
            }
            return body
        }
    }

    /**
     * 把服务端返回码/错误体映射成面向用户的中文提示。
     */
    private fun errorMessage(code: Int, body: String): String {
        val detail = extractDetail(body)
        // Branch order matters. 401, 403 and 404 ignore any detail, while 422 and 5xx append it.
        // Any other code shows the detail alone, so a 409 with {"detail":"x"} gives "x", and a 409
        // with an empty body gives "请求失败（409）".
        return when {
            code == 401 -> "账号密码错误 / 登录已过期（401）"
            code == 403 -> "账号被禁止访问（403）"
            code == 404 -> "接口不存在（404）"
            code == 422 -> "请求参数不合法（422）" + if (detail.isNotEmpty()) "：$detail" else ""
            code in 500..599 -> "服务器错误（$code）" + if (detail.isNotEmpty()) "：$detail" else ""
            detail.isNotEmpty() -> detail
            else -> "请求失败（$code）"
        }
    }

    /** 从响应体中提取 detail / message / error，提不到返回空串。 */
    private fun extractDetail(body: String): String {
        if (body.isBlank()) return ""
        // The lookup falls back from detail to message to error. A body that is not a JSON object,
        // such as an HTML error page, throws and gives an empty string.
        return try {
            val o = JSONObject(body)
            o.optString("detail").ifEmpty { o.optString("message") }
                .ifEmpty { o.optString("error") }
        } catch (e: Exception) {
            ""
        }
    }

    // ---- 节点目录（无需登录）----

    fun nodes(): NodeDirectory {
        val req = Request.Builder()
            .url(url("/v1/nodes"))
            .get()
            .build()
        return NodeDirectory.from(run(req))
    }

    /**
     * 订阅节点 SSE 事件流（GET /v1/nodes/events）。返回的 Response 由调用方关闭；
     * 使用 streamClient（无读超时），适合长开连接。非 2xx 抛 ApiException。
     * 无需 token。
     */
    fun openEventStream(): Response {
        val req = Request.Builder()
            .url(url("/v1/nodes/events"))
            .header("Accept", "text/event-stream")
            .header("Cache-Control", "no-cache")
            .get()
            .build()
        // streamClient is declared below, but property initializers run at construction, so it is
        // set before any call.
        val resp = streamClient.newCall(req).execute()
        if (!resp.isSuccessful) {
            val code = resp.code
            // The response is closed here because the caller never receives it on failure.
            resp.close()
            throw ApiException(code, "节点事件流不可用（$code）")
        }
        return resp
    }

    /**
     * A zero timeout means no limit, so an idle SSE connection is never cut by the client. Retries
     * are off, so a dropped connection surfaces to the caller.
     */
    private val streamClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)   // 长流：无读超时
        .writeTimeout(0, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(false)
        .build()

    // ---- 认证 ----

    /** 账号密码登录，返回 token。 */
    fun login(username: String, password: String): String {
        val body = JSONObject().apply {
            put("username", username)
            put("password", password)
        }.toString().toRequestBody(jsonType)
        val req = Request.Builder()
            .url(url("/api/login"))
            .post(body)
            .header("Accept", "application/json")
            .build()
        val text = run(req)
        val token = JSONObject(text).optString("token", "")
        // A 2xx reply without a token is still a failure, reported with code 200.
        if (token.isEmpty()) throw ApiException(200, "登录响应缺少 token")
        return token
    }

    /** 查询账号信息（Bearer token）。 */
    fun account(token: String): AccountInfo {
        val req = Request.Builder()
            .url(url("/v1/account"))
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        // A body that is not valid JSON throws JSONException from the constructor, not
        // ApiException.
        return AccountInfo.from(JSONObject(run(req)))
    }

    /** 自助续费（Bearer token + 卡密）。 */
    fun redeem(token: String, card: String): RedeemResult {
        val body = JSONObject().apply { put("card", card) }.toString().toRequestBody(jsonType)
        val req = Request.Builder()
            .url(url("/api/redeem/self"))
            .post(body)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .build()
        val text = run(req)
        // The raw body and a fixed success string go to RedeemResult.from.
        return RedeemResult.from(text, "续费成功")
    }

    // ---- Android 安装包更新 ----

    /**
     * 查询最新安装包元信息；未发布（404）返回 null。
     */
    fun latestUpdate(): UpdateInfo? {
        val req = Request.Builder()
            .url(url("/v1/android/latest"))
            .get()
            .build()
        // Both an unpublished package (404) and an empty 2xx body give null. Every other error
        // propagates.
        return try {
            val text = run(req)
            if (text.isBlank()) null else UpdateInfo.from(text)
        } catch (e: ApiException) {
            if (e.code == 404) null else throw e
        }
    }

    /**
     * 下载安装包到 [target]（流式写入），返回收到的字节数。可带/不带 token。
     */
    fun downloadApk(token: String, target: File): Long {
        var req = Request.Builder().url(url("/v1/android/apk")).get()
        // The Authorization header is only added when a token is given.
        if (token.isNotEmpty()) req = req.header("Authorization", "Bearer $token")
        client.newCall(req.build()).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiException(resp.code, "更新包下载失败（${resp.code}）")
            val responseBody = resp.body ?: throw ApiException(resp.code, "更新包响应为空")
            target.parentFile?.mkdirs()
            var total = 0L
            // Data is copied in 64 KiB chunks, so the whole package is never held in memory.
            responseBody.byteStream().use { input ->
                FileOutputStream(target).use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        total += n
                    }
                    out.flush()
                }
            }
            // A zero-byte download is rejected even though the target file was already created.
            if (total <= 0) throw ApiException(resp.code, "更新包大小异常")
            return total
        }
    }

    /**
     * 轻量探测：对节点 host:port 做 TCP 连接测延迟，返回毫秒；失败返回 -1。
     */
    fun probeLatency(host: String, port: Int, timeoutMs: Int = Config.LATENCY_TIMEOUT_MS): Long {
        val socket = Socket()
        return try {
            val start = System.nanoTime()
            // The InetSocketAddress constructor resolves the host after start is taken, so DNS
            // time is included. For example, 12,400,000 ns truncates to 12 ms. A port outside
            // 0–65535 throws IllegalArgumentException, which this catch does not handle.
            socket.connect(InetSocketAddress(host, port), timeoutMs)
            (System.nanoTime() - start) / 1_000_000
        } catch (e: IOException) {
            -1
        } finally {
            try { socket.close() } catch (_: IOException) {}
        }
    }
}
