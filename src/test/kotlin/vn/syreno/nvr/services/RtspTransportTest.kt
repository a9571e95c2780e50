package vn.syreno.nvr.services

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class RtspTransportTest {
    @Test
    fun `parse keeps the credentials with their at sign, default port 554, null for other schemes`() {
        assertEquals(RtspTransport.Parts("admin:p%40ss@", "10.0.0.5", 8554, "/live/ch1?x=1"),
            RtspTransport.parse("rtsp://admin:p%40ss@10.0.0.5:8554/live/ch1?x=1"))
        assertEquals(RtspTransport.Parts("", "10.0.0.5", 554, "/live"), RtspTransport.parse("RTSP://10.0.0.5/live"))
        assertEquals("a:pa@ss@", RtspTransport.parse("rtsp://a:pa@ss@cam/x")!!.creds)
        assertNull(RtspTransport.parse("http://10.0.0.5/live"))
    }

    @Test
    fun `credentials injected URL-encoded in place of any old ones`() {
        assertEquals("rtsp://ad%20min:p%40ss%3Aw%2Frd@10.0.0.5:554/Streaming/101",
            RtspTransport.injectCredentials("rtsp://10.0.0.5:554/Streaming/101", "ad min", "p@ss:w/rd"))
        assertEquals("rtsp://u:p@10.0.0.5/s", RtspTransport.injectCredentials("rtsp://old:x@10.0.0.5/s", "u", "p"))
        assertEquals("http://10.0.0.5/s", RtspTransport.injectCredentials("http://10.0.0.5/s", "u", "p"))
    }
}
