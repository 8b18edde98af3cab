/*
 * Checks the orders client against the StubServer that StubTest starts. Orders are posted raw
 * through publicApi and then read back through list filters, single reads, status updates,
 * canonical reads and the change feed. The server keeps orders and events in memory, so each test
 * sees only what it posted itself. The last test instead points a client at a MockWebServer with
 * hand-written bodies, to check how an order is read from an event envelope and from a flat
 * object.
 */
package sa.ixranix

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import sa.ixranix.client.LinkitClient
import sa.ixranix.client.LinkitConfiguration
import sa.ixranix.exceptions.LinkitNotFoundException
import sa.ixranix.models.OrderListRequest
import sa.ixranix.models.OrderStatusUpdate

/** Orders, their canonical form and the change feed, against the stand-in server. */
class OrderTest : StubTest() {
    private val orders = client.orders

    /**
     * Posts {app_slug, order}, and the server keeps the order's own id. A repeated id gets 409, so
     * each id is posted once per test. The one product line, 3 × 12.5, makes the 37.5 subtotal.
     */
    private fun postOrder(id: String, status: String = "New", total: Double = 40.0) = runBlocking {
        client.publicApi.postV1Orders(
            """{"app_slug":"storefront","order":{"id":"$id","source":"web","customer_name":"Ana","customer_email":"ana@shop.sa",
            "order_status":"$status","payment_status":"pending","fulfillment_method":"Delivery","currency":"SAR",
            "total_amount":$total,"subtotal":37.5,"vat_amount":5.63,"comment":"ring twice",
            "products":[{"product_id":"P-1","sku_id":"S-1","name":"Tea","quantity":3,"price":12.5}]}}"""
        )
    }

    @Test
    fun `an order posted raw is listed, read with items and totals, and its status change is seen`() {
        postOrder("o-1")
        postOrder("o-2", status = "Cancelled", total = 5.0)
        // The server compares filter values ignoring case, so "new" matches the stored "New" and
        // the Cancelled o-2 is left out.
        val listed = orders.listBlocking(OrderListRequest(status = "new"))
        assertEquals(listOf("o-1"), listed.data.map { it.id })
        assertEquals(1, listed.totalCount)
        // Only o-2 has a total_amount of at most 10 (5.0 against 40.0).
        assertEquals(listOf("o-2"), orders.listBlocking(OrderListRequest(maxAmount = 10.0)).data.map { it.id })

        val order = orders.getByIdBlocking("o-1")
        // The expected source is the app_slug "storefront", not the order's own source value
        // "web".
        assertEquals("storefront", order.source)
        assertEquals(37.5, order.items.single().totalPrice)
        assertEquals(40.0, order.total)
        assertEquals(5.63, order.tax)
        assertEquals(5.63, order.vatAmount)
        // No discounts_amount was posted, so discount reads as 0.0 while discountsAmount stays
        // null.
        assertEquals(0.0, order.discount)
        assertNull(order.discountsAmount)
        assertEquals("ring twice", order.notes)

        // The server merges order_status and payment_status into the stored order and stamps
        // updated_at. It answers with the applied fields plus a timestamp under updated.
        val changed = orders.updateStatusBlocking("o-1", OrderStatusUpdate(orderStatus = "Shipped", paymentStatus = "paid"))
        assertEquals("Shipped", changed.status)
        assertNotNull(changed.updated)
        assertEquals("paid", orders.getByIdBlocking("o-1").paymentStatus)
    }

    @Test
    fun `canonical reads map the stored order, and an unknown order is not found`() {
        postOrder("o-1")
        val canonical = orders.getCanonicalBlocking("o-1", includeRaw = true)
        // The server lowercases order_status for status and keeps the posted text in statusRaw.
        // "Delivery" becomes "delivery" the same way.
        assertEquals("new", canonical.status)
        assertEquals("New", canonical.statusRaw)
        assertEquals("delivery", canonical.fulfillment.method)
        assertEquals(40.0, canonical.amounts.total)
        assertEquals(37.5, canonical.lines.single().total)
        assertEquals("Ana", canonical.customer.name)
        // raw holds the stored order only when includeRaw asks for it, and the plain read on the
        // next line gets null.
        assertNotNull(canonical.raw)
        assertNull(orders.getCanonicalBlocking("o-1").raw)
        assertEquals(listOf("o-1"), runBlocking { orders.listCanonical() }.orders.map { it.id })
        assertFailsWith<LinkitNotFoundException> { orders.getCanonicalBlocking("nope") }
    }

    @Test
    fun `creates and status changes appear in the change feed, and the newest cursor is unchanged`() = runBlocking<Unit> {
        postOrder("o-1")
        orders.updateStatus("o-1", OrderStatusUpdate(orderStatus = "Shipped"))
        val page = orders.changes()
        // The server numbers events from 1 in the order they are recorded, so the page cursor is
        // that of its last event, "2".
        assertEquals(listOf("order.created", "order.status_changed"), page.changes.map { it.type })
        assertEquals("Shipped", page.changes[1].statusTo)
        assertEquals("2", page.cursor)

        // No event follows cursor "2", so the read is expected to be flagged not modified and keep
        // the same cursor.
        val unchanged = orders.changesBlocking(cursor = page.cursor)
        assertTrue(unchanged.notModified)
        assertEquals("2", unchanged.cursor)

        // A cursor wins over since; without one, since is used.
        val first = page.changes[0]
        // Cursor "1" alone selects event 2, while a since in 2000 would have let both through, so
        // only the cursor is applied.
        assertEquals(listOf("order.status_changed"), orders.changes(cursor = first.cursor, since = "2000-01-01T00:00:00Z").changes.map { it.type })
        // An empty cursor does not parse as a number on the server, which then filters by since.
        // Events must fall strictly after it, so event 1 itself is dropped.
        assertEquals(listOf("order.status_changed"), orders.changes(cursor = "", since = first.occurredAt).changes.map { it.type })

        assertEquals(listOf("o-1", "o-1"), orders.changesFlow().take(2).toList().map { it.orderId })
    }

    @Test
    fun `orders are read from the event envelope and from a flat order`() {
        val mock = MockWebServer().apply { start() }
        try {
            // maxRetries = 0 keeps each read to one request, so the two queued bodies are taken
            // one per read, in the order they were queued.
            val mocked = LinkitClient(LinkitConfiguration(baseUrl = mock.url("/").toString(), maxRetries = 0)).orders
            // app_slug is empty here, so source is expected to fall back to the order's "pos", and
            // vat_amount 2 becomes tax 2.0.
            mock.enqueue(MockResponse().setBody("""{"app_slug":"","order":{"id":"e-1","source":"pos","vat_amount":2}}"""))
            // A flat order with numbers sent as strings, giving a line total of 2 × 3.5 = 7.0 and
            // a discount of 1.5. With no vat_amount, vatAmount is null and tax is 0.0.
            mock.enqueue(MockResponse().setBody("""{"id":"f-1","app_slug":"kiosk","discounts_amount":"1.5","products":[{"quantity":2,"price":"3.5"}]}"""))
            val envelope = mocked.getByIdBlocking("e-1")
            assertEquals("pos", envelope.source)
            assertEquals(2.0, envelope.tax)
            val flat = mocked.getByIdBlocking("f-1")
            assertEquals("f-1", flat.id)
            assertEquals("kiosk", flat.source)
            assertEquals(7.0, flat.items.single().totalPrice)
            assertEquals(1.5, flat.discount)
            assertNull(flat.vatAmount)
            assertEquals(0.0, flat.tax)
        } finally {
            mock.shutdown()
        }
    }
}
