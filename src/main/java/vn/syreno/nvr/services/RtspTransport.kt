package vn.syreno.nvr.services

import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLEncoder

/** Tách / ghép URL RTSP (credentials, host) và xác định transport cho stream. */
object RtspTransport {

    /** creds giữ dấu '@' cuối ("" nếu không có); rest = phần sau host[:port] (path, query). */
    data class Parts(val creds: String, val host: String, val port: Int, val rest: String)

    /** null nếu không phải URL rtsp://. */
    fun parse(uri: String): Parts? {
        if (!uri.startsWith("rtsp://", ignoreCase = true)) return null
        val body = uri.substring("rtsp://".length)
        val authority = body.substringBefore('/')
        val creds = if (authority.contains('@')) authority.substringBeforeLast('@') + "@" else ""
        val hostPort = authority.substringAfterLast('@')
        return Parts(
            creds = creds,
            host = hostPort.substringBefore(':'),
            port = hostPort.substringAfter(':', "").toIntOrNull() ?: 554,
            rest = body.substring(authority.length),
        )
    }

    /** Chèn `user:pass@` (URL-encode) vào URL RTSP, thay credentials cũ nếu có. */
    fun injectCredentials(uri: String, user: String, pass: String): String {
        val p = parse(uri) ?: return uri
        fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")
        val hostPort = uri.substring("rtsp://".length + p.creds.length).substringBefore('/')
        return "rtsp://${enc(user)}:${enc(pass)}@$hostPort${p.rest}"
    }

    /** "tcp" nếu cổng RTSP nhận kết nối TCP (RTSP interleaved), ngược lại "udp". */
    fun resolve(rtspUrl: String): String {
        val p = parse(rtspUrl.substringBeforeLast("#")) ?: return "udp"
        return try {
            Socket().use { it.connect(InetSocketAddress(p.host, p.port), 2_000) }
            "tcp"
        } catch (e: Exception) {
            "udp"
        }
    }
}
