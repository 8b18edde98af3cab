/*
 * Wraps the order endpoints of an HTTP API in suspending calls, with blocking versions for callers
 * outside coroutines. getById and updateStatus go through BaseService helpers. The list and
 * canonical calls spell out their own guard inline: a circuit-breaker check, then a loop that
 * takes a rate-limit permit, sends the GET, decodes the body and records success or failure,
 * backing off between attempts. Plain order JSON is mapped field by field into Order by
 * orderFromEvent, while canonical and change-feed bodies are decoded straight into their
 * serializable types. changesFlow turns the cursor-based change feed into an endless stream by
 * feeding each page's cursor into the next call to changes.
 */
package sa.ixranix.services

import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import sa.ixranix.exceptions.LinkitApiException
import sa.ixranix.exceptions.LinkitServerException
import sa.ixranix.exceptions.isTransient
import sa.ixranix.models.CanonicalOrder
import sa.ixranix.models.CanonicalOrderEnvelope
import sa.ixranix.models.CanonicalOrderList
import sa.ixranix.models.Order
import sa.ixranix.models.OrderChangesPage
import sa.ixranix.models.OrderEvent
import sa.ixranix.models.OrderItem
import sa.ixranix.models.OrderListRequest
import sa.ixranix.models.OrderListResponse
import sa.ixranix.models.OrderStatusUpdate
import sa.ixranix.resilience.CircuitBreaker
import sa.ixranix.resilience.RateLimiter
import sa.ixranix.resilience.RetryPolicy

/**
 * Operations on orders.
 */
class OrderService(
    client: OkHttpClient,
    baseUrl: String,
    json: Json,
    cb: CircuitBreaker,
    retry: RetryPolicy,
    rate: RateLimiter,
) : BaseService(client, baseUrl, json, cb, retry, rate) {

    /** Fetches a single order by id. */
    suspend fun getById(id: String): Order =
        orderFromEvent(httpGetJson("/api/v1/orders/${encodePathSegment(id)}"))

    /** Lists your orders, optionally filtered/paginated by [request]. */
    suspend fun list(request: OrderListRequest = OrderListRequest()): OrderListResponse {
        val path = "/api/v1/orders"
        // Filters and paging from the request become query parameters; buildUrl adds them to the
        // path on every attempt.
        val queryParams = request.toQueryParams()
        // Circuit breaker, rate limit and retries around the request.
        val body: JsonElement = run {
            // The breaker is checked once, before the first attempt, not again between retries.
            if (!cb.isAvailable()) throw LinkitServerException("Circuit breaker is open — service unavailable", 503)
            var lastError: Throwable? = null
            // The range is inclusive, so maxRetries = 3 gives up to four attempts, numbered 0 to
            // 3.
            for (attempt in 0..retry.maxRetries) {
                try {
                    // The permit is taken before the inner try, so release runs only for a permit
                    // that was actually acquired.
                    rate.acquireSuspending()
                    try {
                        val url = buildUrl(path, queryParams)
                        val response = executeRequestAsync(Request.Builder().url(url).get().build())
                        // A body that fails to parse throws neither LinkitApiException nor
                        // IOException, so it leaves the loop at once, without a retry and without
                        // recordSuccess.
                        val decoded = json.decodeFromString(JsonElement.serializer(), response)
                        cb.recordSuccess()
                        // Leaves the run block with the parsed tree; the finally below still
                        // returns the permit first.
                        return@run decoded
                    } finally {
                        rate.release()
                    }
                } catch (e: LinkitApiException) {
                    // Only errors that isTransient accepts count against the breaker, but every
                    // API error still goes to the retry decision.
                    if (e.isTransient()) cb.recordFailure()
                    if (retry.shouldRetry(e, attempt)) {
                        // Sleeps for the policy's back-off for this attempt number, then loops;
                        // the last error is kept for the throw after the loop.
                        delay(retry.getDelay(attempt))
                        lastError = e
                    } else throw e
                } catch (e: IOException) {
                    // Network failures always count against the breaker and are rethrown as a 503
                    // server exception, so retry rules treat them like a server outage.
                    cb.recordFailure()
                    val wrapped = LinkitServerException("Connection failed: ${e.message}", 503)
                    if (retry.shouldRetry(wrapped, attempt)) {
                        delay(retry.getDelay(attempt))
                        lastError = wrapped
                    } else throw wrapped
                }
            }
            // Reached only after each attempt failed and asked for a retry; the most recent error
            // is thrown.
            throw lastError!!
        }
        // The response carries an `orders` array of order events plus a `pagination` object.
        val root = (body as? JsonObject) ?: JsonObject(emptyMap())
        // A missing or non-array orders field yields an empty list; each element goes through
        // orderFromEvent, whether it is an event envelope or a flat order.
        val orders = (root["orders"] as? JsonArray ?: JsonArray(emptyList())).map { orderFromEvent(it) }
        val pagination = (root["pagination"] as? JsonObject) ?: JsonObject(emptyMap())
        // Missing paging fields fall back to what was asked for, so a reply without pagination
        // still reports the requested page and limit.
        val currentPage = pagination.int("page") ?: request.page
        val perPage = pagination.int("per_page") ?: request.limit
        // Without total_items the total is the count on this page, e.g. three orders give total 3.
        val total = pagination.int("total_items") ?: orders.size
        // A missing has_next, or one that is not a boolean, means no further page.
        val hasNext = (pagination["has_next"] as? JsonPrimitive)?.booleanOrNull ?: false
        return OrderListResponse(orders, currentPage, perPage, orders.size, total, hasNext)
    }

    /** Updates the order's status fields. */
    suspend fun updateStatus(id: String, update: OrderStatusUpdate): Order {
        // Only status fields that are non-null in the update go into the PATCH body, so fields
        // left null are not sent.
        val body = buildJsonObject {
            update.orderStatus?.let { put("order_status", it) }
            update.paymentStatus?.let { put("payment_status", it) }
            update.fulfillmentStatus?.let { put("fulfillment_status", it) }
            update.notes?.let { put("notes", it) }
        }
        // The response confirms with `{data: {id, updated: {…}}}`; the Order is built from the
        // applied fields.
        val root = httpPatchJson("/api/v1/orders/${encodePathSegment(id)}/status", body.toString()) as? JsonObject
        // Any missing level (non-object root, no data, no updated) leaves the values below null
        // instead of throwing.
        val data = root?.get("data") as? JsonObject
        val updated = data?.get("updated") as? JsonObject
        // Only the fields the server echoed back are filled; the id falls back to the one passed
        // in, and other Order fields take their defaults.
        return Order(
            id = data?.str("id") ?: id,
            status = updated?.str("order_status") ?: "",
            paymentStatus = updated?.str("payment_status"),
            fulfillmentStatus = updated?.str("fulfillment_status"),
            notes = updated?.str("notes"),
            updated = updated?.str("timestamp"),
        )
    }

    // ── Canonical format & change feed ──

    /**
     * Fetches an order in the canonical schema.
     * [includeRaw] also requests the raw source payload (`include=raw`).
     */
    suspend fun getCanonical(id: String, includeRaw: Boolean = false): CanonicalOrder {
        // Asks the single-order endpoint for the canonical schema, and adds include=raw only when
        // requested.
        val params = buildMap { put("format", "canonical"); if (includeRaw) put("include", "raw") }
        val path = "/api/v1/orders/${encodePathSegment(id)}"
        // Circuit breaker, rate limit and retries around the request.
        val envelope: CanonicalOrderEnvelope = run {
            // Same breaker, permit and retry loop as in list, but the body is decoded straight
            // into the envelope type.
            if (!cb.isAvailable()) throw LinkitServerException("Circuit breaker is open — service unavailable", 503)
            var lastError: Throwable? = null
            for (attempt in 0..retry.maxRetries) {
                try {
                    rate.acquireSuspending()
                    try {
                        val url = buildUrl(path, params)
                        val response = executeRequestAsync(Request.Builder().url(url).get().build())
                        val decoded = json.decodeFromString(CanonicalOrderEnvelope.serializer(), response)
                        cb.recordSuccess()
                        return@run decoded
                    } finally {
                        rate.release()
                    }
                } catch (e: LinkitApiException) {
                    if (e.isTransient()) cb.recordFailure()
                    if (retry.shouldRetry(e, attempt)) {
                        delay(retry.getDelay(attempt))
                        lastError = e
                    } else throw e
                } catch (e: IOException) {
                    cb.recordFailure()
                    val wrapped = LinkitServerException("Connection failed: ${e.message}", 503)
                    if (retry.shouldRetry(wrapped, attempt)) {
                        delay(retry.getDelay(attempt))
                        lastError = wrapped
                    } else throw wrapped
                }
            }
            throw lastError!!
        }
        // A well-formed envelope without an order ends in an IllegalStateException rather than a
        // null result.
        return envelope.order ?: error("The canonical order response carried no order")
    }

    /**
     * Lists orders as canonical records. Pagination and filters come from [request];
     * [includeRaw] also requests the raw source payload (`include=raw`).
     */
    suspend fun listCanonical(request: OrderListRequest = OrderListRequest(), includeRaw: Boolean = false): CanonicalOrderList {
        val params = buildMap {
            // The request's parameters go in first, so the format and include values set after
            // them win on a clash.
            putAll(request.toQueryParams())
            put("format", "canonical")
            if (includeRaw) put("include", "raw")
        }
        val path = "/api/v1/orders"
        // Circuit breaker, rate limit and retries around the request.
        if (!cb.isAvailable()) throw LinkitServerException("Circuit breaker is open — service unavailable", 503)
        // Same loop as in getCanonical, written without a run block, so a decoded list is returned
        // from the function directly.
        var lastError: Throwable? = null
        for (attempt in 0..retry.maxRetries) {
            try {
                rate.acquireSuspending()
                try {
                    val url = buildUrl(path, params)
                    val response = executeRequestAsync(Request.Builder().url(url).get().build())
                    val decoded = json.decodeFromString(CanonicalOrderList.serializer(), response)
                    cb.recordSuccess()
                    return decoded
                } finally {
                    rate.release()
                }
            } catch (e: LinkitApiException) {
                if (e.isTransient()) cb.recordFailure()
                if (retry.shouldRetry(e, attempt)) {
                    delay(retry.getDelay(attempt))
                    lastError = e
                } else throw e
            } catch (e: IOException) {
                cb.recordFailure()
                val wrapped = LinkitServerException("Connection failed: ${e.message}", 503)
                if (retry.shouldRetry(wrapped, attempt)) {
                    delay(retry.getDelay(attempt))
                    lastError = wrapped
                } else throw wrapped
            }
        }
        throw lastError!!
    }

    /**
     * Polls the order change feed. Pass the `cursor` from the previous page as
     * [cursor] to get only what changed since then; without a cursor, [since] is used.
     *
     * A non-empty [cursor] is also sent as an `If-None-Match` validator. When no body
     * comes back, this returns a page marked unchanged with no events decoded.
     */
    suspend fun changes(
        cursor: String? = null,
        since: String? = null,
        limit: Int? = null,
        include: String? = null,
        waitSeconds: Int? = null,
    ): OrderChangesPage {
        val params = buildMap {
            // A non-empty cursor takes precedence: if both are given, only cursor is sent and
            // since is dropped.
            if (!cursor.isNullOrEmpty()) put("cursor", cursor)
            else if (!since.isNullOrEmpty()) put("since", since)
            if (limit != null) put("limit", limit.toString())
            if (include != null) put("include", include)
            // The long-poll hold is capped at 25 seconds: 40 sends "25", 10 sends "10", and zero
            // or negative leaves wait out.
            if (waitSeconds != null && waitSeconds > 0) put("wait", minOf(waitSeconds, 25).toString())
        }
        // The cursor is wrapped in double quotes as an entity tag, e.g. cursor abc becomes the
        // header value "abc" with the quotes included.
        val extraHeaders = if (!cursor.isNullOrEmpty()) mapOf("If-None-Match" to "\"$cursor\"") else emptyMap()
        // When the conditional GET yields null, the page echoes the given cursor (empty if none)
        // with notModified set, so a loop can keep polling from the same point.
        val body = httpGetConditional("/api/v1/orders/changes", params, extraHeaders)
            ?: return OrderChangesPage(cursor = cursor ?: "", notModified = true)
        return json.decodeFromString(OrderChangesPage.serializer(), body)
    }

    /**
     * Streams order changes as they happen (`wait` long-poll loop), yielding each
     * [OrderEvent]. Cancel the coroutine to stop. [waitSeconds] is the per-poll hold.
     */
    fun changesFlow(
        cursor: String? = null,
        waitSeconds: Int = 25,
        include: String? = null,
    ): Flow<OrderEvent> = flow {
        var current = cursor
        while (true) {
            // Only the cursor, include and hold are sent; with a null starting cursor the first
            // poll carries neither cursor nor since.
            val page = changes(cursor = current, include = include, waitSeconds = waitSeconds)
            // Advancing to the page's cursor before emitting means a not-modified page keeps the
            // same position.
            current = page.cursor
            // Emission suspends until the collector has taken each event, so a slow collector
            // slows the polling too.
            for (event in page.changes) emit(event)
            // While the server reports more, the next poll follows at once; otherwise it waits
            // pollAfterMs, at least one second, e.g. 250 gives 1000 and 3000 gives 3000.
            if (!page.hasMore) delay(maxOf(1000L, page.pollAfterMs))
        }
    }

    // ── convenience: blocking ────────────────────────────────────────────────────────────────────
    fun getByIdBlocking(id: String): Order = runBlocking { getById(id) }
    /**
     * JvmOverloads produces Java overloads with and without the request argument; runBlocking
     * holds the calling thread until the suspending call ends.
     */
    @JvmOverloads
    fun listBlocking(request: OrderListRequest = OrderListRequest()): OrderListResponse = runBlocking { list(request) }
    fun updateStatusBlocking(id: String, update: OrderStatusUpdate): Order = runBlocking { updateStatus(id, update) }
    @JvmOverloads
    fun getCanonicalBlocking(id: String, includeRaw: Boolean = false): CanonicalOrder = runBlocking { getCanonical(id, includeRaw) }
    @JvmOverloads
    fun listCanonicalBlocking(request: OrderListRequest = OrderListRequest(), includeRaw: Boolean = false): CanonicalOrderList =
        runBlocking { listCanonical(request, includeRaw) }
    @JvmOverloads
    fun changesBlocking(
        cursor: String? = null,
        since: String? = null,
        limit: Int? = null,
        include: String? = null,
        waitSeconds: Int? = null,
    ): OrderChangesPage = runBlocking { changes(cursor, since, limit, include, waitSeconds) }

    // ── Order-event parsing ──────────────────────────

    private companion object {
        /**
         * Returns null for a missing key, a JSON null or a non-primitive value such as an object
         * or array.
         */
        fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
        /**
         * Accepts both numbers and numeric strings, e.g. 12.5 or "12.50" both give 12.5; text that
         * is not a number gives null.
         */
        fun JsonObject.num(key: String): Double? =
            (this[key] as? JsonPrimitive)?.let { it.doubleOrNull ?: it.contentOrNull?.toDoubleOrNull() }
        /**
         * No string fallback here, unlike num.
         */
        fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull

        /** Maps an order event `{app_slug, order: {…}}` (or a flat order object) to an [Order]. */
        fun orderFromEvent(element: JsonElement): Order {
            // Anything that is not an object is treated as an empty one, which yields an Order
            // with empty id and status and zero amounts.
            val event = element as? JsonObject ?: JsonObject(emptyMap())
            // Accept both the event envelope (nested `order`) and a flat order object.
            val o = (event["order"] as? JsonObject) ?: event
            // Non-object entries in products are skipped; a missing quantity or price counts as
            // zero.
            val items = (o["products"] as? JsonArray ?: JsonArray(emptyList())).mapNotNull { p ->
                val po = p as? JsonObject ?: return@mapNotNull null
                val qty = po.num("quantity") ?: 0.0
                val price = po.num("price") ?: 0.0
                // The line total is computed here, not read from the JSON: quantity 2 at price
                // 15.5 gives 31.0.
                OrderItem(
                    productId = po.str("product_id"), skuId = po.str("sku_id"), name = po.str("name"),
                    quantity = qty, unitPrice = price, totalPrice = qty * price,
                )
            }
            // vat_amount and discounts_amount each fill two fields, one nullable and one that
            // falls back to 0.0. The source comes from the outer event's app_slug when it is
            // non-empty, otherwise from the order's own source. The organization id prefers the
            // order's value over the event's.
            return Order(
                o.str("id") ?: "",
                o.str("source_transaction_id"),
                o.str("destination_id"),
                customerName = o.str("customer_name"),
                customerEmail = o.str("customer_email"),
                customerPhone = o.str("customer_phone"),
                receiverName = o.str("receiver_name"),
                receiverPhone = o.str("receiver_phone"),
                status = o.str("order_status") ?: "",
                paymentStatus = o.str("payment_status"),
                fulfillmentStatus = o.str("fulfillment_status"),
                currency = o.str("currency"),
                total = o.num("total_amount") ?: 0.0,
                subtotal = o.num("subtotal") ?: 0.0,
                vatAmount = o.num("vat_amount"),
                tax = o.num("vat_amount") ?: 0.0,
                discountsAmount = o.num("discounts_amount"),
                discount = o.num("discounts_amount") ?: 0.0,
                paymentMethod = o.str("payment_method"),
                fulfillmentMethod = o.str("fulfillment_method"),
                source = (event.str("app_slug")?.takeIf { it.isNotEmpty() }) ?: o.str("source"),
                sourceReference = o.str("source_reference"),
                sourceTransactionId = o.str("source_transaction_id"),
                sourceTimeStamp = o.str("source_timestamp"),
                destination = o.str("destination_id"),
                destinationReference = o.str("destination_reference"),
                items = items,
                skus = (o["skus"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull },
                notes = o.str("comment"),
                created = o.str("created_at"),
                updated = o.str("updated_at"),
                organizationId = o.str("organization_id") ?: event.str("organization_id"),
            )
        }
    }
}
