/*
 * Performs one blocking SOAP POST over a new HttpURLConnection with a 5 s connect limit and a 10 s
 * read limit, and returns the raw reply text for the caller to parse.
 */
package vn.syreno.nvr.routes

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope

/**
 * POSTs a SOAP 1.2 request and returns the response body.
 * Throws on HTTP status >= 400 (bad credentials, unsupported service, SOAP fault).
 */
internal class OnvifSoapClientSoapPostRequest(
    private val urlStr: String,
    private val requestXml: String,
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 5_000
            conn.readTimeout = 10_000
            conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8")
            // The envelope is written before responseCode is read, because reading the code sends
            // the request.
            conn.outputStream.use { it.write(requestXml.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            if (code >= 400) throw Exception("ONVIF request to $urlStr failed: HTTP $code")
            return conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            // Runs on both the return path and the throw path, releasing the connection.
            conn.disconnect()
        }
    }
}
