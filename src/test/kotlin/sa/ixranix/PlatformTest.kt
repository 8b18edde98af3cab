/*
 * Drives the integrations, queue, health and raw JSON calls of one client against a StubServer.
 * Integration rows come from a seed file that the server loads when it is built. Jobs run later on
 * a single server thread, so the queue test polls each job until it leaves "queued". The health
 * test stops the server midway to see ping fail.
 */
package sa.ixranix

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import sa.ixranix.exceptions.LinkitConflictException
import sa.ixranix.exceptions.LinkitNotFoundException

/** Integrations, the queue, health and raw JSON calls, against the stand-in server. */
class PlatformTest : StubTest() {
    /**
     * Reads a member as text, so booleans and numbers compare as "true" or "15". A missing key
     * throws.
     */
    private fun JsonElement.str(key: String) = jsonObject[key]!!.jsonPrimitive.content

    @Test
    fun `integrations are listed, read, configured, executed, and disabling one is seen`() = runBlocking<Unit> {
        val integrations = client.integrations
        assertEquals(3, integrations.listApps().jsonArray.size)
        assertEquals(listOf(true, true, false), integrations.list().map { it.enabled })
        assertEquals("15", integrations.getConfig("org_stub", "storefront-orders").str("sync_interval_minutes"))
        // The server finds the integration but refuses it for another organization_id with 404.
        assertFailsWith<LinkitNotFoundException> { integrations.getConfig("org_other", "storefront-orders") }

        assertTrue(integrations.executeBlocking("storefront-orders").runId.isNotEmpty())
        assertEquals("true", integrations.execute("org_stub", "courier-dispatch").str("success"))
        // Each slug runs on its own. The server catches a failure for one slug and reports success
        // false inside results, so the batch call itself succeeds.
        val batch = integrations.executeBatch("org_stub", """{"slugs":["courier-dispatch","ledger-export"]}""")
        assertEquals(listOf("true", "false"), (batch.jsonObject["results"] as JsonArray).map { it.str("success") })

        integrations.disableBlocking("storefront-orders")
        assertFalse(integrations.getByIdBlocking("storefront-orders").enabled)
        // A disabled integration is refused with 409, which the client is expected to raise as a
        // conflict.
        assertFailsWith<LinkitConflictException> { integrations.execute("storefront-orders") }
        integrations.enable("storefront-orders")
        assertTrue(integrations.getById("storefront-orders").enabled)
    }

    @Test
    fun `an enqueued job is carried out and its status shows the result`() = runBlocking<Unit> {
        val queue = client.queue
        // The server answers 202 with a job_id at once and routes the POST later on its job
        // thread.
        val good = queue.enqueue("/api/v1/brands", """{"nameEn":"Queued"}""").str("job_id")
        // An offer with an empty name breaks the server's offer rule with 400, so this job ends as
        // failed.
        val bad = queue.enqueueBlocking("/api/v1/offers", """{"name":""}""").str("job_id")
        // Polls up to 100 times, 20 ms apart (about two seconds), while the job is still "queued".
        suspend fun finished(id: String): JsonObject {
            repeat(100) {
                val job = queue.jobStatus(id).jsonObject
                if (job.str("status") != "queued") return job
                delay(20)
            }
            error("job $id did not finish")
        }
        val done = finished(good)
        assertEquals("completed", done.str("status"))
        assertEquals("Queued", done["result"]!!.str("nameEn"))
        assertEquals(listOf("Queued"), client.brands.list().data.map { it.nameEn })
        assertEquals("400", finished(bad).str("status_code"))

        val metrics = queue.metricsBlocking()
        // There are two jobs, one completed and one failed. The queued count is not checked.
        assertEquals(listOf("2", "1", "1"), listOf("total", "completed", "failed").map { metrics.str(it) })
    }

    @Test
    fun `health check and ping read the health answer, and ping reports a stopped server as down`() {
        val health = client.health.checkBlocking()
        assertEquals("ok", health.status)
        assertEquals("stub-1", health.version)
        assertTrue(client.health.pingBlocking())
        // After stop nothing listens, and ping is expected to report false rather than throw.
        stub.stop()
        assertFalse(client.health.pingBlocking())
    }

    @Test
    fun `raw calls store, read, change, list and delete what was posted`() = runBlocking<Unit> {
        val api = client.publicApi
        // Paths with no typed route go to the server's generic store, which adds an id and created
        // to what was posted.
        val created = api.postV1WebhookSubscriptions("""{"url":"https://hooks.example.test/a","events":["order.created"]}""")
        val id = created.str("id")
        assertEquals("https://hooks.example.test/a", api.getV1WebhookSubscriptions2(id).str("url"))
        // PATCH merges into the stored record, so the events are still there after the url change
        // checked below.
        api.patchV1WebhookSubscriptions(id, """{"url":"https://hooks.example.test/b"}""")
        val read = api.getV1WebhookSubscriptions2(id).jsonObject
        assertEquals("https://hooks.example.test/b", read.str("url"))
        assertEquals(created.jsonObject["events"], read["events"])
        assertEquals(1, api.getV1WebhookSubscriptions().jsonObject["data"]!!.jsonArray.size)
        api.deleteV1WebhookSubscriptions(id)
        // After the delete the collection still exists, so reading the id answers 404 rather than
        // an empty list.
        assertFailsWith<LinkitNotFoundException> { api.getV1WebhookSubscriptions2(id) }
    }
}
