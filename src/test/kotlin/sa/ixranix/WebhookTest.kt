package sa.ixranix

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import sa.ixranix.webhooks.LinkitWebhook
import sa.ixranix.webhooks.WebhookVerificationException

/**
 * Signs a fixed body with LinkitWebhook.sign and checks that verify and parse accept it. It then
 * checks that a changed body, another secret or a stale timestamp is refused. The current time is
 * passed in as now, so the tolerance check does not depend on the clock.
 */
class WebhookTest {
    private val secret = "whycl_n0QvubH4LVynxI2bb6FklUSinEE="
    private val now = 1_800_000_000L
    private val body = """{"id":"evt_1","type":"order.created","order_id":"o-1","order":{"id":"o-1","status":"new"}}""".toByteArray()

    private fun headers(sig: String, ts: Long = now) =
        mapOf("Webhook-Id" to "msg_1", "Webhook-Timestamp" to ts.toString(), "Webhook-Signature" to sig)

    @Test
    fun `a signed delivery verifies and parses`() {
        val sig = LinkitWebhook.sign(secret, "msg_1", now, body)
        // The header carries a bogus v1 entry before the real one, and verify is expected to
        // accept a match on any entry.
        LinkitWebhook.verify(secret, headers("v1,bogus $sig"), body, now)
        val event = LinkitWebhook.parse(secret, headers(sig), body, now)
        assertEquals("order.created", event.type)
        assertEquals("o-1", event.order?.id)
    }

    @Test
    fun `a changed body, a wrong secret or an old timestamp is refused`() {
        val sig = LinkitWebhook.sign(secret, "msg_1", now, body)
        assertFailsWith<WebhookVerificationException> {
            LinkitWebhook.verify(secret, headers(sig), body + ' '.code.toByte(), now)
        }
        assertFailsWith<WebhookVerificationException> {
            LinkitWebhook.verify("whsec_b3RoZXI=", headers(sig), body, now)
        }
        // This timestamp is one second past the tolerance and correctly signed, so only its age
        // can cause the refusal.
        val old = now - LinkitWebhook.TOLERANCE_SECONDS - 1
        val oldSig = LinkitWebhook.sign(secret, "msg_1", old, body)
        val e = assertFailsWith<WebhookVerificationException> { LinkitWebhook.verify(secret, headers(oldSig, old), body, now) }
        assertEquals("webhook-timestamp is outside the tolerance", e.message)
    }
}
