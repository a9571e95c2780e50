package vn.syreno.nvr.gateway

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.jsonObject

/** Lists the network's members: reads each node id the controller returns; null on a non-2xx status or any error. */
internal class ZtControllerClientMembersRequest(
    private val c: ZtControllerClient.Cfg,
) : suspend (CoroutineScope) -> List<ZtMember>? {
    override suspend fun invoke(scope: CoroutineScope): List<ZtMember>? {
        return try {
            val resp = ZtControllerClient.http.get("${c.url}/controller/network/${c.nwid}/member") {
                with(ZtControllerClient) { ztAuth(c.token) }
            }
            // Only the keys of the returned object are used as member ids; each is fetched again
            // via getMember, and null results are dropped.
            if (!resp.status.isSuccess()) null
            else ZtControllerClient.json.parseToJsonElement(resp.bodyAsText()).jsonObject.keys
                .mapNotNull { ZtControllerClient.getMember(c, it) }
        } catch (e: Throwable) { null }
    }
}
