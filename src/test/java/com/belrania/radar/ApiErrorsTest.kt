/*
 * Checks the messages Api builds for error replies, using a loopback HttpServer on a free port
 * whose reply is switched between calls through the shared answer pair. Each case calls account
 * and checks both the ApiException code and its message. 401, 403 and 404 get fixed texts. A
 * detail or message field in the body is appended, and a body that isn't JSON just leaves the
 * suffix off. A 400 with an error field uses that field alone.
 */
package com.belrania.radar

import com.belrania.radar.data.Api
import com.belrania.radar.data.ApiException
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** Api's messages for the panel's error answers. */
class ApiErrorsTest {
    @Test
    fun eachStatusGetsItsMessage() {
        var answer = 500 to ""
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                val body = answer.second.toByteArray()
                // A length of -1 sends no body at all, whereas 0 would make the server use chunked
                // encoding.
                ex.sendResponseHeaders(answer.first, if (body.isEmpty()) -1 else body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val api = Api("http://127.0.0.1:${server.address.port}/")
            fun message(code: Int, body: String = ""): String {
                answer = code to body
                // A local function, so each case only changes the code and body while the server
                // stays up.
                return assertThrows(ApiException::class.java) { api.account("t") }.also { assertEquals(code, it.code) }.message!!
            }
            assertEquals("账号密码错误 / 登录已过期（401）", message(401, """{"detail":"x"}"""))
            assertEquals("账号被禁止访问（403）", message(403))
            assertEquals("接口不存在（404）", message(404))
            assertEquals("请求参数不合法（422）：缺字段", message(422, """{"detail":"缺字段"}"""))
            assertEquals("请求参数不合法（422）", message(422, "not json"))
            assertEquals("服务器错误（503）：维护", message(503, """{"message":"维护"}"""))
            assertEquals("卡密无效", message(400, """{"error":"卡密无效"}"""))
            assertEquals("请求失败（409）", message(409))
        } finally {
            server.stop(0)
        }
    }
}
