/*
 * STAND-IN, NOT THE PRODUCT: a small in-memory replacement for the Linkit API server, which can't
 * be had here. It answers the routes the library calls, in the shapes its models decode, and keeps
 * everything in memory: what a call creates is stored, and later calls read, change, list and
 * delete it. Bound to 127.0.0.1; every /api/v1 request must carry `Authorization: Bearer <token>`.
 *
 * Start it: mvn -q test-compile exec:java -Dexec.args="8080 stub-token"
 */
package sa.ixranix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/** Runs the stand-in: arguments are the port (0 = any free one) and the bearer token. */
fun main(args: Array<String>) {
    val server = StubServer(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1) ?: "stub-token").start()
    println("Stand-in Linkit API server listening on ${server.url}")
}

/** A failed call: the status code and the message sent as `{"message": …}`. */
private class Fail(val code: Int, message: String) : Exception(message)

/** One request, as the router sees it; the queue replays POSTs through the same router. */
private class Call(val method: String, val segs: List<String>, val query: Map<String, String>, val body: String) {
    fun obj(): JsonObject = try {
        if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body).jsonObject
    } catch (e: Exception) {
        throw Fail(400, "Request body is not a JSON object")
    }
}

/** An answer: status code and body (null for none). */
private class Reply(val code: Int, val body: JsonElement?)

/**
 * How one stored resource behaves: its table, id prefix, the key a path names it by (null: its
 * id), a key that must be unique on create, the keys search looks in, the list filters
 * (query parameter to field) and the shape of a list page.
 */
private class Kind(
    val table: String,
    val prefix: String,
    val pathKey: String? = null,
    val uniqueKey: String? = null,
    val searchKeys: List<String> = listOf("nameEn", "nameAr"),
    val filters: Map<String, String> = emptyMap(),
    val shape: (items: List<JsonObject>, page: Int, limit: Int, total: Int) -> JsonObject,
)

/** The in-memory stand-in server. */
class StubServer(port: Int = 0, private val token: String) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val pool: ExecutorService = Executors.newCachedThreadPool()
    private val jobRunner: ExecutorService = Executors.newSingleThreadExecutor()
    private val lock = Any()
    private val tables = HashMap<String, LinkedHashMap<String, JsonObject>>()
    private val events = mutableListOf<JsonObject>()
    private var nextId = 0L

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        val seed = Json.parseToJsonElement(
            StubServer::class.java.getResource("/integrations.json")!!.readText()
        ).jsonObject
        for (name in listOf("apps", "integrations")) {
            (seed[name] as JsonArray).forEach { table(name)[it.jsonObject.s("slug")!!] = it.jsonObject }
        }
    }

    fun start(): StubServer {
        server.executor = pool
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
        jobRunner.shutdownNow()
    }

    // ── HTTP ─────────────────────────────────────────────────────────────────

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val path = ex.requestURI.rawPath
            if (!path.startsWith("/api/v1/") || path.length <= 8) throw Fail(404, "No route for $path")
            if (ex.requestHeaders.getFirst("Authorization") != "Bearer $token") throw Fail(401, "Invalid or missing token")
            val call = Call(
                ex.requestMethod,
                path.removePrefix("/api/v1/").split('/').filter { it.isNotEmpty() }.map { decode(it) },
                parseQuery(ex.requestURI.rawQuery),
                ex.requestBody.readBytes().toString(Charsets.UTF_8),
            )
            when {
                ex.requestHeaders.getFirst("X-Async") == "true" && call.method == "POST" -> enqueue(call)
                call.segs == listOf("orders", "changes") -> changes(call, ex.requestHeaders.getFirst("If-None-Match"))
                else -> synchronized(lock) { route(call) }
            }
        } catch (e: Fail) {
            Reply(e.code, obj("message" to e.message))
        } catch (e: Exception) {
            Reply(500, obj("message" to (e.message ?: e.toString())))
        }
        val bytes = reply.body?.toString()?.toByteArray()
        if (bytes != null) ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(reply.code, bytes?.size?.toLong() ?: -1)
        bytes?.let { ex.responseBody.write(it) }
    }

    private fun route(c: Call): Reply {
        val s = c.segs
        val kind = KINDS[s.firstOrNull()]
        return when {
            s.first() == "health" && s.size == 1 ->
                ok(obj("status" to "ok", "version" to "stub-1", "timestamp" to now()))
            s.first() == "customers" && s.size >= 2 && s[1] in setOf("lookup", "search") -> customerQuery(c)
            s.first() == "customers" && s.size >= 3 && s[2] == "addresses" -> addresses(c)
            s.first() == "skus" && s.size == 4 && s[3] == "stock" && c.method == "PATCH" -> {
                val sku = find(KINDS.getValue("skus"), s[2])
                ok(save("skus", sku.merge(c.obj())))
            }
            s.first() == "offers" && s.getOrNull(1) == "bulk" && c.method == "POST" -> offersBulk(c)
            s.first() == "offers" && s.size == 3 && s[2] == "status" && c.method == "PATCH" -> {
                save("offers", offerActive(find(KINDS.getValue("offers"), s[1]).merge(c.obj()), c.obj()))
                ok(obj("success" to true, "message" to "Offer status updated", "data" to obj("id" to s[1])))
            }
            s.first() == "orders" -> orders(c)
            s.first() in setOf("apps", "integrations") -> integrations(c)
            s.first() == "jobs" && s.size == 2 -> ok(table("jobs")[s[1]] ?: throw Fail(404, "Job ${s[1]} not found"))
            s == listOf("queue", "metrics") -> ok(queueMetrics())
            kind != null && kindPath(kind, s) -> crud(kind, c)
            else -> rawStore(c)
        }
    }

    /** Whether [s] names the kind's collection or one of its entities (by id, or by `iv/{ivId}`). */
    private fun kindPath(kind: Kind, s: List<String>): Boolean =
        s.size == 1 || (kind.pathKey == "ivId" && s.size == 3 && s[1] == "iv") || (kind.pathKey != "ivId" && s.size == 2)

    // ── Typed resources ──────────────────────────────────────────────────────

    private fun crud(kind: Kind, c: Call): Reply {
        val key = c.segs.lastOrNull()?.takeIf { c.segs.size > 1 }
        return when (c.method) {
            "POST" -> if (key == null) created(kind, create(kind, c.obj())) else throw Fail(405, "POST needs the collection path")
            "GET" -> if (key == null) {
                ok(list(kind, table(kind.table).values.filter { kind.table != "offers" || offerInWindow(it, c.query) }, c.query))
            } else {
                ok(find(kind, key))
            }
            "PUT" -> {
                // PUT replaces the record; the path's key stays unless the body sends one, id and created always.
                val existing = find(kind, key ?: throw Fail(405, "PUT needs an id"))
                val replaced = JsonObject(existing.filterKeys { it == kind.pathKey }).merge(c.obj())
                    .merge(JsonObject(existing.filterKeys { it == "id" || it == "created" }))
                val updated = save(kind.table, if (kind.table == "offers") offerActive(replaced, c.obj()) else replaced)
                ok(when (kind.table) {
                    "branches" -> obj("success" to true, "message" to "Branch updated", "data" to updated)
                    "offers" -> obj("success" to true, "message" to "Offer updated", "data" to obj("id" to updated.s("id")))
                    else -> updated
                })
            }
            "DELETE" -> {
                table(kind.table).remove(find(kind, key ?: throw Fail(405, "DELETE needs an id")).s("id"))
                Reply(204, null)
            }
            else -> throw Fail(405, "Method ${c.method} not allowed")
        }
    }

    private fun create(kind: Kind, body: JsonObject): JsonObject {
        val unique = kind.uniqueKey?.let { body.s(it) }?.takeIf { it.isNotEmpty() }
        if (unique != null && table(kind.table).values.any { it.s(kind.uniqueKey!!) == unique }) {
            throw Fail(409, "${kind.table} with ${kind.uniqueKey} '$unique' already exists")
        }
        if (kind.table == "offers") offerProblem(body)?.let { throw Fail(400, it) }
        val defaults = if (kind.table == "branches") obj("status" to "New") else JsonObject(emptyMap())
        val record = defaults.merge(body).merge(obj("id" to newId(kind.prefix), "created" to now()))
        return save(kind.table, if (kind.table == "offers") offerActive(record, body) else record)
    }

    private fun created(kind: Kind, record: JsonObject) = Reply(201, when (kind.table) {
            "branches" -> obj("success" to true, "message" to "Branch created",
                "data" to obj("id" to record.s("id"), "iv_id" to record.s("iv_id")))
            "offers" -> obj("success" to true, "message" to "Offer created", "data" to obj("id" to record.s("id")))
            else -> record
        })

    private fun find(kind: Kind, key: String): JsonObject =
        (if (kind.pathKey == null) table(kind.table)[key] else table(kind.table).values.firstOrNull { it.s(kind.pathKey) == key })
            ?: throw Fail(404, "${kind.table} '$key' not found")

    /** Filters, searches, sorts and pages [all] as the list query asks, in the kind's shape. */
    private fun list(kind: Kind, all: List<JsonObject>, q: Map<String, String>): JsonObject {
        var items = all.filter { o ->
            kind.filters.all { (param, field) -> q[param]?.let { matchesFilter(o, field, it) } ?: true }
        }
        q["search"]?.takeIf { it.isNotEmpty() }?.let { term ->
            items = items.filter { o -> kind.searchKeys.any { o.s(it)?.contains(term, ignoreCase = true) == true } }
        }
        if (kind.table == "skus" && q["low_stock"] != null) {
            items = items.filter { o ->
                val low = (o.d("qty") ?: 0.0) <= (o.d("reorderThreshold") ?: 0.0)
                low == (q["low_stock"] == "true")
            }
        }
        if (kind.table == "branches" && q["near_lat"] != null && q["near_lon"] != null) {
            val lat = q.getValue("near_lat").toDouble()
            val lon = q.getValue("near_lon").toDouble()
            val radius = q["radius_km"]?.toDoubleOrNull() ?: 10.0
            items = items.filter { o ->
                val loc = o["location"] as? JsonObject ?: return@filter false
                distanceKm(lat, lon, loc.d("lat") ?: 0.0, loc.d("lon") ?: 0.0) <= radius
            }
        }
        q["sort"]?.takeIf { it.isNotEmpty() }?.let { sort ->
            val field = sort.removePrefix("-")
            items = items.sortedWith(compareBy<JsonObject> { it.d(field) }.thenBy { it.s(field) })
            if (sort.startsWith("-")) items = items.reversed()
        }
        val limit = (q["limit"] ?: q["per_page"])?.toIntOrNull()?.takeIf { it > 0 } ?: 50
        val page = q["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        return kind.shape(items.drop((page - 1) * limit).take(limit), page, limit, items.size)
    }

    private fun matchesFilter(o: JsonObject, field: String, wanted: String): Boolean {
        val boolean = wanted == "true" || wanted == "false"
        val actual = o.s(field) ?: if (boolean) "false" else null
        return actual.equals(wanted, ignoreCase = true)
    }

    // ── Customers ────────────────────────────────────────────────────────────

    private fun customerQuery(c: Call): Reply {
        val customers = KINDS.getValue("customers")
        val all = table("customers").values.toList()
        if (c.segs[1] == "search") {
            val body = c.obj()
            val q = listOfNotNull("search" to (body.s("query") ?: ""), body.s("page")?.let { "page" to it }, body.s("limit")?.let { "limit" to it }).toMap()
            return ok(list(customers, all, q))
        }
        val email = c.query["email"]
        val phone = c.query["phone"]?.let(::digits)
        val found = all.firstOrNull { o ->
            (email != null && o.s("email").equals(email, ignoreCase = true)) || (phone != null && digits(o.s("phone")) == phone)
        }
        return ok(found ?: throw Fail(404, "No customer with ${c.query}"))
    }

    private fun addresses(c: Call): Reply {
        val customerId = c.segs[1]
        if (table("customers")[customerId] == null) throw Fail(404, "customers '$customerId' not found")
        val addressId = c.segs.getOrNull(3)
        if (addressId == null) return when (c.method) {
            "POST" -> Reply(201, save("addresses", c.obj().merge(obj("id" to newId("adr"), "customerId" to customerId, "created" to now()))))
            "GET" -> ok(JsonArray(table("addresses").values.filter { it.s("customerId") == customerId }))
            else -> throw Fail(405, "Method ${c.method} not allowed")
        }
        val address = table("addresses")[addressId]?.takeIf { it.s("customerId") == customerId }
            ?: throw Fail(404, "addresses '$addressId' not found")
        return when (c.method) {
            "PUT" -> ok(save("addresses", c.obj().merge(JsonObject(address.filterKeys { it in setOf("id", "customerId", "created") }))))
            "DELETE" -> { table("addresses").remove(addressId); Reply(204, null) }
            "GET" -> ok(address)
            else -> throw Fail(405, "Method ${c.method} not allowed")
        }
    }

    // ── Offers ───────────────────────────────────────────────────────────────

    /** The stand-in's offer rule: a name, and a discount that is not negative. */
    private fun offerProblem(o: JsonObject): String? = when {
        o.s("name").isNullOrBlank() -> "name is required"
        (o.d("discount_value") ?: 0.0) < 0 -> "discount_value cannot be negative"
        else -> null
    }

    /** An offer is active while its status is "active", unless the call sets is_active itself. */
    private fun offerActive(offer: JsonObject, body: JsonObject) =
        offer.merge(obj("is_active" to (body.b("is_active") ?: (offer.s("status") == "active"))))

    /** Whether the offer's start_at–end_at period meets the `from`–`to` window; a missing bound is open. */
    private fun offerInWindow(offer: JsonObject, q: Map<String, String>): Boolean {
        val start = offer.s("start_at")?.takeIf { it.isNotEmpty() }
        val end = offer.s("end_at")?.takeIf { it.isNotEmpty() }
        val from = q["from"]?.takeIf { it.isNotEmpty() }
        val to = q["to"]?.takeIf { it.isNotEmpty() }
        return (to == null || start == null || start <= to) && (from == null || end == null || end >= from)
    }

    private fun offersBulk(c: Call): Reply {
        val offers = c.obj()["offers"] as? JsonArray ?: throw Fail(400, "offers is required")
        val ids = mutableListOf<JsonElement>()
        val errors = mutableListOf<JsonElement>()
        offers.forEachIndexed { index, element ->
            val offer = element as? JsonObject ?: JsonObject(emptyMap())
            val remoteId = offer.s("remote_offer_id")?.takeIf { it.isNotEmpty() }
            val problem = offerProblem(offer)
            if (problem != null) {
                errors += obj("offer_id" to (remoteId ?: ""), "index" to index, "error" to problem)
                return@forEachIndexed
            }
            val existing = remoteId?.let { r -> table("offers").values.firstOrNull { it.s("remote_offer_id") == r } }
            val id = if (existing != null) {
                save("offers", offerActive(existing.merge(offer), offer)).s("id")
            } else {
                create(KINDS.getValue("offers"), offer).s("id")
            }
            ids += JsonPrimitive(id)
        }
        return ok(obj(
            "success" to errors.isEmpty(),
            "message" to "${ids.size} processed, ${errors.size} failed",
            "data" to obj("processed" to ids.size, "failed" to errors.size, "offer_ids" to JsonArray(ids), "errors" to JsonArray(errors)),
        ))
    }

    // ── Orders and the change feed ───────────────────────────────────────────

    private fun orders(c: Call): Reply {
        val s = c.segs
        val canonical = c.query["format"] == "canonical"
        val raw = c.query["include"] == "raw"
        if (s.size == 1 && c.method == "POST") {
            val body = c.obj()
            val source = body["order"] as? JsonObject ?: body
            val id = source.s("id")?.takeIf { it.isNotEmpty() } ?: newId("ord")
            if (table("orders")[id] != null) throw Fail(409, "orders '$id' already exists")
            val stamp = now()
            val order = source.merge(obj("id" to id, "organization_id" to (source.s("organization_id") ?: ORG),
                "created_at" to stamp, "updated_at" to stamp))
            val stored = save("orders", obj("id" to id, "app_slug" to (body.s("app_slug") ?: source.s("source") ?: ""), "order" to order))
            event(stored, "order.created", "created", order.keys.toList(), null, order.s("order_status"), null, order.s("payment_status"))
            return Reply(201, stored.without("id"))
        }
        if (s.size == 1 && c.method == "GET") {
            val q = c.query
            val inRange = table("orders").values.map { it.orderOf() }.filter { o ->
                val total = o.d("total_amount") ?: 0.0
                val created = o.s("created_at") ?: ""
                (q["min_amount"]?.toDoubleOrNull()?.let { total >= it } ?: true) &&
                    (q["max_amount"]?.toDoubleOrNull()?.let { total <= it } ?: true) &&
                    (q["from"]?.let { created >= it } ?: true) && (q["to"]?.let { created <= it } ?: true)
            }
            val page = list(ORDER_KIND, inRange, q)
            val found = (page["orders"] as JsonArray).map { table("orders").getValue(it.jsonObject.s("id")!!) }
            val pagination = page["pagination"]!!
            return ok(if (canonical) {
                obj("spec_version" to SPEC, "organization_id" to ORG,
                    "orders" to JsonArray(found.map { canonicalOf(it, raw) }), "pagination" to pagination)
            } else {
                obj("orders" to JsonArray(found.map { it.without("id") }), "pagination" to pagination)
            })
        }
        val stored = table("orders")[s[1]] ?: throw Fail(404, "orders '${s[1]}' not found")
        return when {
            s.size == 2 && c.method == "GET" ->
                ok(if (canonical) obj("order" to canonicalOf(stored, raw)) else stored.without("id"))
            s.size == 3 && s[2] == "status" && c.method == "PATCH" -> {
                val change = c.obj()
                val before = stored.orderOf()
                val applied = listOf("order_status", "payment_status", "fulfillment_status", "notes")
                    .mapNotNull { key -> change[key]?.let { key to it } }.toMap()
                val stamp = now()
                val order = before.merge(JsonObject(applied.mapKeys { if (it.key == "notes") "comment" else it.key }))
                    .merge(obj("updated_at" to stamp))
                val updated = save("orders", stored.merge(obj("order" to order)))
                event(updated, "order.status_changed", "updated", applied.keys.toList(), before.s("order_status"),
                    order.s("order_status"), before.s("payment_status"), order.s("payment_status"))
                ok(obj("data" to obj("id" to s[1], "updated" to JsonObject(applied + ("timestamp" to JsonPrimitive(stamp))))))
            }
            else -> throw Fail(405, "Method ${c.method} not allowed")
        }
    }

    private fun event(
        stored: JsonObject, type: String, change: String, fields: List<String>,
        statusFrom: String?, statusTo: String?, paymentFrom: String?, paymentTo: String?,
    ) {
        val cursor = (events.size + 1).toString()
        events += obj(
            "spec_version" to SPEC, "id" to "evt_$cursor", "type" to type, "occurred_at" to now(),
            "organization_id" to ORG, "cursor" to cursor, "order_id" to stored.s("id"), "change" to change,
            "changed_fields" to JsonArray(fields.map(::JsonPrimitive)), "status_from" to statusFrom,
            "status_to" to statusTo, "payment_status_from" to paymentFrom, "payment_status_to" to paymentTo,
            "order" to canonicalOf(stored, true),
        )
    }

    /**
     * Pages the events after the cursor (or after `since`), holding up to `wait` seconds for a new
     * one; 304 when If-None-Match names the newest cursor and nothing came.
     */
    private fun changes(c: Call, ifNoneMatch: String?): Reply {
        val cursor = c.query["cursor"]?.toIntOrNull()
        val since = c.query["since"]?.let { runCatching { Instant.parse(it) }.getOrNull() ?: throw Fail(400, "since is not a timestamp") }
        val deadline = System.currentTimeMillis() + 1000L * (c.query["wait"]?.toIntOrNull() ?: 0)
        while (true) {
            synchronized(lock) {
                val after = events.filter { e ->
                    when {
                        cursor != null -> e.s("cursor")!!.toInt() > cursor
                        since != null -> Instant.parse(e.s("occurred_at")) > since
                        else -> true
                    }
                }
                if (after.isNotEmpty() || System.currentTimeMillis() >= deadline) {
                    val newest = events.lastOrNull()?.s("cursor") ?: ""
                    if (after.isEmpty() && ifNoneMatch?.trim('"') == newest) return Reply(304, null)
                    val limit = c.query["limit"]?.toIntOrNull()?.takeIf { it > 0 } ?: 100
                    val raw = c.query["include"] == "raw"
                    val page = after.take(limit).map { e -> if (raw) e else e.merge(obj("order" to e.orderOf().without("raw"))) }
                    return ok(obj(
                        "spec_version" to SPEC, "organization_id" to ORG,
                        "cursor" to (page.lastOrNull()?.s("cursor") ?: c.query["cursor"] ?: newest),
                        "has_more" to (after.size > limit), "poll_after_ms" to 1000, "changes" to JsonArray(page),
                    ))
                }
            }
            Thread.sleep(100)
        }
    }

    /** The canonical form of a stored order (and its source under raw when asked). */
    private fun canonicalOf(stored: JsonObject, raw: Boolean): JsonObject {
        val o = stored.orderOf()
        val lines = (o["products"] as? JsonArray ?: JsonArray(emptyList())).map { p ->
            val line = p.jsonObject
            val qty = line.d("quantity") ?: 0.0
            val price = line.d("price") ?: 0.0
            obj("product_id" to line.s("product_id"), "sku_id" to line.s("sku_id"), "name" to line.s("name"),
                "quantity" to qty, "unit_price" to price, "total" to qty * price)
        }
        fun lower(key: String) = o.s(key)?.lowercase()
        return obj(
            "id" to o.s("id"), "organization_id" to o.s("organization_id"),
            "channel" to obj("app_slug" to stored.s("app_slug"), "source" to o.s("source")),
            "external" to obj("order_id" to o.s("source_transaction_id"), "reference" to o.s("source_reference"),
                "placed_at" to o.s("source_timestamp")),
            "status" to lower("order_status"), "status_raw" to o.s("order_status"),
            "payment" to obj("status" to lower("payment_status"), "status_raw" to o.s("payment_status"), "method" to o.s("payment_method")),
            "fulfillment" to obj("method" to lower("fulfillment_method"), "method_raw" to o.s("fulfillment_method"),
                "status" to lower("fulfillment_status"), "status_raw" to o.s("fulfillment_status"),
                "branch_id" to o.s("destination_id"),
                "receiver" to obj("name" to o.s("receiver_name"), "phone" to o.s("receiver_phone"))),
            "customer" to obj("name" to o.s("customer_name"), "phone" to o.s("customer_phone"), "email" to o.s("customer_email")),
            "amounts" to obj("currency" to o.s("currency"), "subtotal" to o.d("subtotal"), "tax" to o.d("vat_amount"),
                "discount" to o.d("discounts_amount"), "total" to o.d("total_amount")),
            "lines" to JsonArray(lines), "skus" to (o["skus"] ?: JsonArray(emptyList())), "comment" to o.s("comment"),
            "created_at" to o.s("created_at"), "updated_at" to o.s("updated_at"),
            "raw" to if (raw) o else null,
        )
    }

    private fun JsonObject.orderOf(): JsonObject = this["order"]!!.jsonObject

    // ── Integrations ─────────────────────────────────────────────────────────

    private fun integrations(c: Call): Reply {
        val s = c.segs
        if (s.first() == "apps") return ok(JsonArray(table("apps").values.toList()))
        fun integration(slug: String, orgId: String? = null) = table("integrations")[slug]
            ?.takeIf { orgId == null || it.s("organization_id") == orgId }
            ?: throw Fail(404, "integrations '$slug' not found")
        fun run(slug: String, orgId: String?, input: JsonElement): JsonObject {
            val found = integration(slug, orgId)
            if (found.b("enabled") != true) throw Fail(409, "Integration '$slug' is disabled")
            val runId = newId("run")
            save("runs", obj("id" to runId, "slug" to slug, "input" to input, "created" to now()))
            return obj("success" to true, "message" to "Integration '$slug' executed", "run_id" to runId)
        }
        return when {
            s.size == 1 -> ok(JsonArray(table("integrations").values.map { it.without("config") }))
            s.size == 2 && c.method == "GET" -> ok(integration(s[1]).without("config"))
            s.size == 2 && c.method == "PATCH" -> {
                val enabled = c.obj().b("enabled") ?: throw Fail(400, "enabled is required")
                save("integrations", integration(s[1]).merge(obj("enabled" to enabled)), s[1])
                ok(JsonObject(emptyMap()))
            }
            s.size == 3 && s[2] == "execute" -> ok(run(s[1], null, c.obj()))
            s.size == 3 && s[2] == "execute-batch" -> {
                val slugs = c.obj()["slugs"] as? JsonArray ?: throw Fail(400, "slugs is required")
                ok(obj("results" to JsonArray(slugs.map { slug ->
                    val name = slug.jsonPrimitive().content
                    try { run(name, s[1], JsonObject(emptyMap())).merge(obj("slug" to name)) }
                    catch (e: Fail) { obj("slug" to name, "success" to false, "message" to e.message) }
                })))
            }
            s.size == 4 && s[3] == "config" -> ok(integration(s[2], s[1])["config"] ?: JsonObject(emptyMap()))
            s.size == 4 && s[3] == "execute" -> ok(run(s[2], s[1], c.obj()))
            else -> throw Fail(404, "No route for ${s.joinToString("/")}")
        }
    }

    private fun JsonElement.jsonPrimitive(): JsonPrimitive = this as? JsonPrimitive ?: throw Fail(400, "slugs must be strings")

    // ── Queue ────────────────────────────────────────────────────────────────

    /** Records the POST as a job and carries it out against the store on the job thread. */
    private fun enqueue(c: Call): Reply {
        val id = synchronized(lock) {
            newId("job").also { save("jobs", obj("id" to it, "status" to "queued", "method" to c.method,
                "path" to "/api/v1/" + c.segs.joinToString("/"), "created" to now())) }
        }
        jobRunner.execute {
            val result = try { synchronized(lock) { route(c) } } catch (e: Fail) { Reply(e.code, obj("message" to e.message)) }
            synchronized(lock) {
                save("jobs", table("jobs").getValue(id).merge(obj(
                    "status" to if (result.code < 400) "completed" else "failed", "status_code" to result.code,
                    "result" to result.body, "finished" to now())))
            }
        }
        return Reply(202, obj("job_id" to id, "status" to "queued"))
    }

    private fun queueMetrics(): JsonObject {
        val jobs = table("jobs").values
        return obj("total" to jobs.size, *listOf("queued", "completed", "failed")
            .map { st -> st to jobs.count { it.s("status") == st } }.toTypedArray())
    }

    // ── Raw JSON store: every other /api/v1 path ─────────────────────────────

    private fun rawStore(c: Call): Reply {
        val path = c.segs.joinToString("/")
        val parent = c.segs.dropLast(1).joinToString("/")
        val id = c.segs.last()
        fun item() = tables["raw:$parent"]?.get(id) ?: throw Fail(404, "$path not found")
        return when (c.method) {
            "POST" -> Reply(201, save("raw:$path", c.obj().merge(obj("id" to newId("rec"), "created" to now()))))
            "GET" -> tables["raw:$parent"]?.get(id)?.let { ok(it) }
                ?: tables["raw:$path"]?.let { ok(obj("data" to JsonArray(it.values.toList()))) }
                ?: if (tables["raw:$parent"] != null) throw Fail(404, "$path not found") else ok(obj("data" to JsonArray(emptyList())))
            "PUT" -> ok(save("raw:$parent", c.obj().merge(obj("id" to id))))
            "PATCH" -> ok(save("raw:$parent", item().merge(c.obj())))
            "DELETE" -> { item(); tables.getValue("raw:$parent").remove(id); Reply(204, null) }
            else -> throw Fail(405, "Method ${c.method} not allowed")
        }
    }

    // ── Store helpers ────────────────────────────────────────────────────────

    private fun table(name: String) = tables.getOrPut(name) { LinkedHashMap() }

    private fun save(name: String, record: JsonObject, key: String = record.s("id")!!): JsonObject {
        val stamped = if (name in STAMPED) record.merge(obj("updated" to now())) else record
        table(name)[key] = stamped
        return stamped
    }

    private fun newId(prefix: String) = "${prefix}_${++nextId}"

    private companion object {
        const val SPEC = "1.0"
        const val ORG = "org_stub"
        val STAMPED = setOf("customers", "customer-groups", "products", "skus", "branches", "brands", "categories", "generics", "offers", "addresses")

        fun dataPage(items: List<JsonObject>, page: Int, limit: Int, total: Int) = obj(
            "data" to JsonArray(items), "page" to page, "limit" to limit, "count" to items.size,
            "totalCount" to total, "hasNext" to (page * limit < total))

        fun customerPage(items: List<JsonObject>, page: Int, limit: Int, total: Int) =
            obj("data" to JsonArray(items), "count" to items.size, "hasNext" to (page * limit < total))

        fun catalogPage(items: List<JsonObject>, page: Int, limit: Int, total: Int) = obj(
            "data" to JsonArray(items), "count" to items.size, "hasNext" to (page * limit < total),
            "page" to page, "limit" to limit, "total" to total)

        fun pagination(page: Int, limit: Int, total: Int, totalKey: String) = obj(
            "page" to page, "per_page" to limit, totalKey to total,
            "total_pages" to ceil(total / limit.toDouble()).toInt(), "has_prev" to (page > 1), "has_next" to (page * limit < total))

        val ORDER_KIND = Kind("orders", "ord", searchKeys = listOf("id", "customer_name", "customer_email"),
            filters = mapOf("status" to "order_status", "payment_status" to "payment_status",
                "fulfillment_status" to "fulfillment_status", "source" to "source",
                "customer_email" to "customer_email", "currency" to "currency"),
        ) { items, page, limit, total ->
            obj("orders" to JsonArray(items), "pagination" to obj("page" to page, "per_page" to limit,
                "total_items" to total, "has_next" to (page * limit < total)))
        }

        val KINDS = listOf(
            Kind("customers", "cus", uniqueKey = "email", searchKeys = listOf("firstName", "lastName", "email", "phone"),
                filters = mapOf("status" to "status"), shape = ::customerPage),
            Kind("customer-groups", "grp", searchKeys = listOf("name"), filters = mapOf("business_id" to "businessId"),
                shape = ::customerPage),
            Kind("products", "prd", pathKey = "ivId", uniqueKey = "ivId", searchKeys = listOf("ivId", "nameEn", "nameAr"),
                filters = mapOf("enabled" to "isEnabled", "category_id" to "categoryId", "brand_id" to "brandId"),
                shape = ::catalogPage),
            Kind("skus", "sku", pathKey = "ivId", uniqueKey = "ivId", searchKeys = listOf("ivId", "barcode"),
                filters = mapOf("branch_id" to "branchIvId", "product_id" to "productIvId", "available" to "available"),
                shape = ::catalogPage),
            Kind("branches", "brn", pathKey = "iv_id", uniqueKey = "iv_id", searchKeys = listOf("iv_id", "name_en", "name_ar"),
                filters = mapOf("active" to "active", "status" to "status"),
            ) { items, page, limit, total ->
                obj("branches" to JsonArray(items), "pagination" to pagination(page, limit, total, "total"))
            },
            Kind("brands", "brd", shape = ::dataPage),
            Kind("categories", "cat", filters = mapOf("parent_id" to "parentId"), shape = ::dataPage),
            Kind("generics", "gen", shape = ::dataPage),
            Kind("offers", "ofr", searchKeys = listOf("name", "description"),
                filters = mapOf("status" to "status", "offer_type" to "offer_type", "target_scope" to "target_scope",
                    "organization_app_id" to "organization_app_id", "target_iv_id" to "target_iv_id",
                    "target_barcode" to "target_barcode", "is_active" to "is_active", "synced" to "synced"),
            ) { items, page, limit, total ->
                obj("offers" to JsonArray(items), "pagination" to pagination(page, limit, total, "total_items"))
            },
        ).associateBy { it.table }

        fun now(): String = Instant.now().toString()
        fun ok(body: JsonElement) = Reply(200, body)
        fun digits(phone: String?) = phone?.filter { it.isDigit() } ?: ""
        fun decode(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)

        fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { part -> part.substringBefore('=').let(::decode) to URLDecoder.decode(part.substringAfter('=', ""), Charsets.UTF_8) }

        fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1) * cos(Math.toRadians((lat1 + lat2) / 2))
            return 6371.0 * sqrt(dLat * dLat + dLon * dLon)
        }

        fun js(v: Any?): JsonElement = when (v) {
            null -> JsonNull
            is JsonElement -> v
            is String -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            else -> error("Not JSON: $v")
        }

        /** A JSON object of the pairs whose value is not null. */
        fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.filter { it.second != null }.associate { it.first to js(it.second) })

        fun JsonObject.merge(other: JsonObject) = JsonObject(this + other)
        fun JsonObject.without(key: String) = JsonObject(this - key)
        fun JsonObject.s(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
        fun JsonObject.d(key: String): Double? = s(key)?.toDoubleOrNull()
        fun JsonObject.b(key: String): Boolean? = s(key)?.toBooleanStrictOrNull()
    }
}
