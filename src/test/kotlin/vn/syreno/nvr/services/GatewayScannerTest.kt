package vn.syreno.nvr.services

import kotlin.test.Test
import kotlin.test.assertEquals

class GatewayScannerTest {
    @Test
    fun `CIDR expands to its hosts without network and broadcast, prefixes 20 to 32 only`() {
        assertEquals((1..6).map { "127.0.0.$it" }, GatewayScanner.expandCidr("127.0.0.5/29"))
        assertEquals(listOf("200.1.2.1", "200.1.2.2"), GatewayScanner.expandCidr("200.1.2.0/30"))
        val zt = GatewayScanner.expandCidr("10.147.16.0/20")
        assertEquals(listOf(4094, "10.147.16.1", "10.147.31.254"), listOf(zt.size, zt.first(), zt.last()))
        for (bad in listOf("10.147.0.0/19", "127.0.0.0", "127.0.0.0/x"))
            assertEquals(emptyList(), GatewayScanner.expandCidr(bad), bad)
    }
}
