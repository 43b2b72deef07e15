/*
 * Checks the server details and builds a fixed YAML text with tunnel, socks5 and misc sections.
 * The tunnel addresses come from Config, and free-form strings are escaped by quote. Bad input
 * throws IllegalArgumentException from require, so no YAML is built.
 */
package com.belrania.radar.core

import com.belrania.radar.data.Config

/**
 * Builds the tunnel's YAML config from server details.
 */
object Socks5Config {

    const val DEFAULT_TCP_PORT = 65010

    fun yaml(
        serverHost: String,
        serverPort: Int,
        username: String,
        password: String,
        mtu: Int = Config.TUN_MTU,
        tcpPort: Int = DEFAULT_TCP_PORT,
        logLevel: String = "error",
    ): String {
        require(serverHost.isNotBlank()) { "serverHost is blank" }
        require(serverPort in 1..65535) { "serverPort out of range: $serverPort" }
        require(!serverHost.contains("://") && !serverHost.contains("/") && serverHost.none { it.isWhitespace() }) {
            "serverHost must be an IP or domain without scheme/path/whitespace"
        }
        // The limits count encoded bytes, not characters. A 100-character Chinese username is 300
        // bytes in UTF-8, so it is rejected.
        require(username.toByteArray().size <= 255) { "username too long" }
        require(password.toByteArray().size <= 255) { "password too long" }

        return buildString {
            appendLine("tunnel:")
            appendLine("  mtu: $mtu")
            appendLine("  ipv4: ${Config.TUN_IPV4}")
            appendLine("  ipv6: '${Config.TUN_IPV6}'")
            appendLine("socks5:")
            // Quoting keeps hosts with colons or other YAML-significant characters as plain
            // strings.
            appendLine("  address: ${quote(serverHost)}")
            appendLine("  port: $serverPort")
            appendLine("  tcp-port: $tcpPort")
            appendLine("  udp: 'udp'")
            // Credentials are written only when the username is non-empty. An empty username with
            // a non-empty password drops the password as well.
            if (username.isNotEmpty()) {
                appendLine("  username: ${quote(username)}")
                appendLine("  password: ${quote(password)}")
            }
            appendLine("misc:")
            appendLine("  log-level: $logLevel")
            appendLine("  connect-timeout: 10000")
            appendLine("  tcp-read-write-timeout: 300000")
            appendLine("  udp-read-write-timeout: 60000")
        }
    }

    /** YAML single-quote escaping: wrap in ' and double inner '. */
    private fun quote(value: String): String =
        "'" + value.replace("'", "''") + "'"
}
