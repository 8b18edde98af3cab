/*
 * Wraps the offers REST endpoints. Each suspend method builds a path and, where needed, a JSON
 * body, runs an OkHttp request inside withPolicy, and decodes the response text with the shared
 * Json instance. withPolicy checks the circuit breaker first, holds a rate-limiter permit during
 * each attempt, and reports successes and failures to the breaker. It retries only calls marked
 * retryable, so create, updateStatus and bulkUpsert make one attempt, while getById, update and
 * list may repeat. The Blocking variants wrap the suspend methods in runBlocking for callers that
 * are not running in coroutines.
 */
package sa.ixranix.services

import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import sa.ixranix.exceptions.LinkitApiException
import sa.ixranix.exceptions.LinkitServerException
import sa.ixranix.exceptions.isTransient
import sa.ixranix.models.OfferBulkRequest
import sa.ixranix.models.OfferBulkResponse
import sa.ixranix.models.OfferCreateResponse
import sa.ixranix.models.OfferListResponse
import sa.ixranix.models.OfferRequest
import sa.ixranix.models.OfferResponse
import sa.ixranix.models.OfferStatusUpdate
import sa.ixranix.models.OfferUpdateResponse
import sa.ixranix.resilience.CircuitBreaker
import sa.ixranix.resilience.RateLimiter
import sa.ixranix.resilience.RetryPolicy

/**
 * Every constructor argument is handed to BaseService, and the client, baseUrl, json, cb, retry
 * and rate used below come from it.
 */
class OfferService(
    client: OkHttpClient,
    baseUrl: String,
    json: Json,
    cb: CircuitBreaker,
    retry: RetryPolicy,
    rate: RateLimiter
) : BaseService(client, baseUrl, json, cb, retry, rate) {

    suspend fun create(request: OfferRequest): OfferCreateResponse {
        val path = "/api/v1/offers"
        // The payload is encoded once, before withPolicy, so an encoding failure is thrown without
        // touching the breaker or the rate limiter.
        val payload = json.encodeToString(OfferRequest.serializer(), request)
        // With retryable = false, maxRetries becomes 0, so the loop makes exactly one attempt and
        // any failure is rethrown to the caller.
        return withPolicy(retryable = false) {
            val httpRequest = Request.Builder()
                .url(baseUrl + path)
                .post(payload.toRequestBody(JSON_MEDIA))
                .build()
            val body = executeRequestAsync(httpRequest)
            json.decodeFromString(OfferCreateResponse.serializer(), body)
        }
    }

    suspend fun getById(id: String): OfferResponse {
        val path = "/api/v1/offers/$id"
        return withPolicy(retryable = true) {
            val url = buildUrl(path, emptyMap())
            val httpRequest = Request.Builder().url(url).get().build()
            val body = executeRequestAsync(httpRequest)
            json.decodeFromString(OfferResponse.serializer(), body)
        }
    }

    suspend fun update(id: String, request: OfferRequest): OfferUpdateResponse {
        val path = "/api/v1/offers/$id"
        val payload = json.encodeToString(OfferRequest.serializer(), request)
        // Unlike create, a full PUT update is retryable, and every attempt resends the same
        // encoded payload string.
        return withPolicy(retryable = true) {
            val httpRequest = Request.Builder()
                .url(baseUrl + path)
                .put(payload.toRequestBody(JSON_MEDIA))
                .build()
            val body = executeRequestAsync(httpRequest)
            json.decodeFromString(OfferUpdateResponse.serializer(), body)
        }
    }

    suspend fun updateStatus(id: String, update: OfferStatusUpdate): OfferUpdateResponse {
        val path = "/api/v1/offers/$id/status"
        val payload = json.encodeToString(OfferStatusUpdate.serializer(), update)
        // A status PATCH gets a single attempt, like create.
        return withPolicy(retryable = false) {
            val httpRequest = Request.Builder()
                .url(baseUrl + path)
                .patch(payload.toRequestBody(JSON_MEDIA))
                .build()
            val body = executeRequestAsync(httpRequest)
            json.decodeFromString(OfferUpdateResponse.serializer(), body)
        }
    }

    suspend fun deleteById(id: String) {
        // Deletion goes straight to httpDelete and does not pass through this class's withPolicy.
        httpDelete("/api/v1/offers/$id")
    }

    suspend fun list(
        page: Int = 1,
        limit: Int = 50,
        sort: String? = null,
        status: String? = null,
        offerType: String? = null,
        targetScope: String? = null,
        organizationAppId: String? = null,
        targetIvId: String? = null,
        targetBarcode: String? = null,
        search: String? = null,
        from: String? = null,
        to: String? = null,
        isActive: Boolean? = null,
        synced: Boolean? = null
    ): OfferListResponse {
        // page and limit are always sent, and each filter is added only when it is non-null. For
        // example, list(status = "active") yields page=1, limit=50, status=active. Boolean filters
        // become the strings "true" or "false".
        val params = buildMap {
            put("page", page.toString())
            put("limit", limit.toString())
            if (sort != null) put("sort", sort)
            if (status != null) put("status", status)
            if (offerType != null) put("offer_type", offerType)
            if (targetScope != null) put("target_scope", targetScope)
            if (organizationAppId != null) put("organization_app_id", organizationAppId)
            if (targetIvId != null) put("target_iv_id", targetIvId)
            if (targetBarcode != null) put("target_barcode", targetBarcode)
            if (search != null) put("search", search)
            if (from != null) put("from", from)
            if (to != null) put("to", to)
            if (isActive != null) put("is_active", isActive.toString())
            if (synced != null) put("synced", synced.toString())
        }
        val path = "/api/v1/offers"
        return withPolicy(retryable = true) {
            val url = buildUrl(path, params)
            val httpRequest = Request.Builder().url(url).get().build()
            val body = executeRequestAsync(httpRequest)
            json.decodeFromString(OfferListResponse.serializer(), body)
        }
    }

    suspend fun bulkUpsert(request: OfferBulkRequest): OfferBulkResponse {
        val path = "/api/v1/offers/bulk"
        val payload = json.encodeToString(OfferBulkRequest.serializer(), request)
        return withPolicy(retryable = false) {
            val httpRequest = Request.Builder()
                .url(baseUrl + path)
                .post(payload.toRequestBody(JSON_MEDIA))
                .build()
            val body = executeRequestAsync(httpRequest)
            json.decodeFromString(OfferBulkResponse.serializer(), body)
        }
    }

    // Runs the block behind the circuit breaker and rate limiter; only retryable calls are retried.
    private suspend inline fun <T> withPolicy(retryable: Boolean, block: () -> T): T {
        // The breaker is checked once, before the loop, not on each attempt. When it is open, the
        // call fails with 503 without taking a permit.
        if (!cb.isAvailable()) {
            throw LinkitServerException("Circuit breaker is open \u2014 service unavailable", 503)
        }
        var lastError: Throwable? = null
        // The range 0..maxRetries gives maxRetries + 1 attempts. For example, maxRetries 3 means
        // attempts 0 to 3, which is four tries.
        val maxRetries = if (retryable) retry.maxRetries else 0
        for (attempt in 0..maxRetries) {
            try {
                // A permit is taken on each attempt and released in finally even when the block
                // throws, so the retry delay below runs without holding a permit.
                rate.acquireSuspending()
                try {
                    // Success is recorded only after the block returns, decoding included.
                    // Exceptions other than LinkitApiException and IOException skip both catch
                    // clauses, so they are neither recorded nor retried.
                    val result = block()
                    cb.recordSuccess()
                    return result
                } finally {
                    rate.release()
                }
            } catch (e: LinkitApiException) {
                // Every transient API failure counts against the breaker, retried or not.
                if (e.isTransient()) cb.recordFailure()
                // shouldRetry receives the zero-based attempt index. When it refuses, or the call
                // is not retryable, the error is rethrown at once.
                if (retryable && retry.shouldRetry(e, attempt)) {
                    // The wait is chosen from the attempt index and happens before the next
                    // iteration.
                    delay(retry.getDelay(attempt))
                    lastError = e
                } else {
                    throw e
                }
            } catch (e: IOException) {
                // Every IOException counts as a breaker failure, whether or not it is retried.
                cb.recordFailure()
                // Connection errors are wrapped as a 503 LinkitServerException, so the retry
                // policy and callers deal only with that API exception type.
                val wrapped = LinkitServerException("Connection failed: " + e.message, 503)
                if (retryable && retry.shouldRetry(wrapped, attempt)) {
                    delay(retry.getDelay(attempt))
                    lastError = wrapped
                } else {
                    throw wrapped
                }
            }
        }
        // This line is reached only after the final allowed attempt was itself judged retryable.
        // Every iteration that neither returns nor throws sets lastError, so it is non-null here.
        throw lastError!!
    }

    // Blocking wrappers
    fun createBlocking(request: OfferRequest): OfferCreateResponse =
        runBlocking { create(request) }

    /**
     * runBlocking blocks the calling thread for the whole call, including any retry delays.
     */
    fun getByIdBlocking(id: String): OfferResponse =
        runBlocking { getById(id) }

    fun updateBlocking(id: String, request: OfferRequest): OfferUpdateResponse =
        runBlocking { update(id, request) }

    fun updateStatusBlocking(id: String, update: OfferStatusUpdate): OfferUpdateResponse =
        runBlocking { updateStatus(id, update) }

    fun deleteByIdBlocking(id: String) {
        runBlocking { deleteById(id) }
    }

    @JvmOverloads
    fun listBlocking(page: Int = 1, limit: Int = 50, status: String? = null, offerType: String? = null): OfferListResponse =
        runBlocking { list(page, limit, status = status, offerType = offerType) }

    /**
     * Like its suspend counterpart, a bulk upsert makes a single attempt.
     */
    fun bulkUpsertBlocking(request: OfferBulkRequest): OfferBulkResponse =
        runBlocking { bulkUpsert(request) }
}
