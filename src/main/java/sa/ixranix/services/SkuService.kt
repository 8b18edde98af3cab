/*
 * Wraps the SKU endpoints of an HTTP API. Every call except deleteById first checks the circuit
 * breaker, then takes a rate-limiter permit, builds an OkHttp request, runs it through
 * executeRequestAsync and decodes the JSON body. create and updateStock send their request once.
 * getById, update and list retry failed attempts under the RetryPolicy. Transient API errors and
 * IOExceptions count as breaker failures, and IOExceptions reach callers as 503
 * LinkitServerExceptions. Each Blocking variant runs its suspend counterpart inside runBlocking.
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
import sa.ixranix.models.SkuListRequest
import sa.ixranix.models.SkuListResponse
import sa.ixranix.models.SkuRequest
import sa.ixranix.models.SkuResponse
import sa.ixranix.models.SkuStockUpdateRequest
import sa.ixranix.resilience.CircuitBreaker
import sa.ixranix.resilience.RateLimiter
import sa.ixranix.resilience.RetryPolicy

/**
 * The constructor parameters are not properties, so the json, cb, retry, rate and baseUrl used in
 * the methods are the BaseService members they are passed into.
 */
class SkuService(
    client: OkHttpClient,
    baseUrl: String,
    json: Json,
    cb: CircuitBreaker,
    retry: RetryPolicy,
    rate: RateLimiter,
) : BaseService(client, baseUrl, json, cb, retry, rate) {

    /** POST /api/v1/skus */
    suspend fun create(request: SkuRequest): SkuResponse {
        val path = "/api/v1/skus"
        // The payload is encoded before the breaker check, so a serialization failure throws
        // before any permit is taken.
        val payload = json.encodeToString(SkuRequest.serializer(), request)
        // The breaker is checked once, before any request. When it is open the call fails fast
        // with a 503 and takes no rate permit.
        if (!cb.isAvailable()) {
            throw LinkitServerException("Circuit breaker is open — service unavailable", 503)
        }
        // Sent once, without retries
        try {
            rate.acquireSuspending()
            try {
                val req = Request.Builder()
                    .url("$baseUrl$path")
                    .post(payload.toRequestBody(JSON_MEDIA))
                    .build()
                // Any LinkitApiException or IOException thrown here is handled by the outer catch
                // blocks, after the finally block has released the permit.
                val body = executeRequestAsync(req)
                val result = json.decodeFromString(SkuResponse.serializer(), body)
                // Success is recorded only after decoding works. A decoding exception is neither a
                // LinkitApiException nor an IOException, so it escapes without touching the
                // breaker.
                cb.recordSuccess()
                return result
            } finally {
                // Releasing in finally returns the permit whether the request succeeds or throws.
                rate.release()
            }
        } catch (e: LinkitApiException) {
            // Only transient API errors count against the breaker. Non-transient ones are rethrown
            // unchanged.
            if (e.isTransient()) cb.recordFailure()
            throw e
        } catch (e: IOException) {
            cb.recordFailure()
            // Only the IOException message is kept, not the exception itself, and callers see a
            // 503.
            throw LinkitServerException("Connection failed: ${e.message}", 503)
        }
    }

    /** GET /api/v1/skus/iv/{ivId} */
    suspend fun getById(ivId: String): SkuResponse {
        // ivId is inserted into the path exactly as given.
        val path = "/api/v1/skus/iv/$ivId"
        if (!cb.isAvailable()) {
            throw LinkitServerException("Circuit breaker is open — service unavailable", 503)
        }
        var lastError: Throwable? = null
        // The range is inclusive, so there are maxRetries + 1 attempts. For example, maxRetries 3
        // gives attempts 0, 1, 2 and 3, which is four requests.
        for (attempt in 0..retry.maxRetries) {
            try {
                rate.acquireSuspending()
                try {
                    // The URL is rebuilt on each attempt, here with no query parameters.
                    val url = buildUrl(path, emptyMap())
                    val req = Request.Builder().url(url).get().build()
                    val body = executeRequestAsync(req)
                    val result = json.decodeFromString(SkuResponse.serializer(), body)
                    cb.recordSuccess()
                    return result
                } finally {
                    rate.release()
                }
            } catch (e: LinkitApiException) {
                if (e.isTransient()) cb.recordFailure()
                // Every transient failure counts against the breaker, including ones that are
                // retried.
                if (!retry.shouldRetry(e, attempt)) throw e
                // The wait comes before the next attempt. If shouldRetry approves the final
                // attempt, the loop still ends after this delay and the error is thrown below.
                delay(retry.getDelay(attempt))
                lastError = e
            } catch (e: IOException) {
                cb.recordFailure()
                val wrapped = LinkitServerException("Connection failed: ${e.message}", 503)
                if (!retry.shouldRetry(wrapped, attempt)) throw wrapped
                delay(retry.getDelay(attempt))
                lastError = wrapped
            }
        }
        // This is reached only when shouldRetry approved every attempt, and it rethrows the error
        // from the last one.
        throw lastError!!
    }

    /** PUT /api/v1/skus/iv/{ivId} */
    suspend fun update(ivId: String, request: SkuRequest): SkuResponse {
        val path = "/api/v1/skus/iv/$ivId"
        // The payload is encoded once and reused as the body for every attempt.
        val payload = json.encodeToString(SkuRequest.serializer(), request)
        if (!cb.isAvailable()) {
            throw LinkitServerException("Circuit breaker is open — service unavailable", 503)
        }
        var lastError: Throwable? = null
        for (attempt in 0..retry.maxRetries) {
            try {
                rate.acquireSuspending()
                try {
                    // Unlike getById and list, update builds the URL by concatenating baseUrl and
                    // path rather than calling buildUrl.
                    val req = Request.Builder()
                        .url("$baseUrl$path")
                        .put(payload.toRequestBody(JSON_MEDIA))
                        .build()
                    val body = executeRequestAsync(req)
                    val result = json.decodeFromString(SkuResponse.serializer(), body)
                    cb.recordSuccess()
                    return result
                } finally {
                    rate.release()
                }
            } catch (e: LinkitApiException) {
                if (e.isTransient()) cb.recordFailure()
                if (!retry.shouldRetry(e, attempt)) throw e
                delay(retry.getDelay(attempt))
                lastError = e
            } catch (e: IOException) {
                cb.recordFailure()
                val wrapped = LinkitServerException("Connection failed: ${e.message}", 503)
                if (!retry.shouldRetry(wrapped, attempt)) throw wrapped
                delay(retry.getDelay(attempt))
                lastError = wrapped
            }
        }
        throw lastError!!
    }

    /** PATCH /api/v1/skus/iv/{ivId}/stock */
    suspend fun updateStock(ivId: String, request: SkuStockUpdateRequest): SkuResponse {
        val path = "/api/v1/skus/iv/$ivId/stock"
        // The payload is encoded before the breaker check, so bad input fails before any permit is
        // taken.
        val payload = json.encodeToString(SkuStockUpdateRequest.serializer(), request)
        if (!cb.isAvailable()) {
            throw LinkitServerException("Circuit breaker is open — service unavailable", 503)
        }
        // Sent once, without retries
        try {
            rate.acquireSuspending()
            try {
                val req = Request.Builder()
                    .url("$baseUrl$path")
                    .patch(payload.toRequestBody(JSON_MEDIA))
                    .build()
                val body = executeRequestAsync(req)
                val result = json.decodeFromString(SkuResponse.serializer(), body)
                cb.recordSuccess()
                return result
            } finally {
                rate.release()
            }
        } catch (e: LinkitApiException) {
            // As in create, a non-transient error such as a rejected stock change does not count
            // against the breaker.
            if (e.isTransient()) cb.recordFailure()
            throw e
        } catch (e: IOException) {
            cb.recordFailure()
            throw LinkitServerException("Connection failed: ${e.message}", 503)
        }
    }

    /** DELETE /api/v1/skus/iv/{ivId} */
    suspend fun deleteById(ivId: String) {
        // The breaker, rate limiting and retry behaviour for deletes all come from httpDelete in
        // BaseService.
        httpDelete("/api/v1/skus/iv/$ivId")
    }

    /** GET /api/v1/skus */
    suspend fun list(request: SkuListRequest = SkuListRequest()): SkuListResponse {
        val path = "/api/v1/skus"
        // The query parameters are computed once, before the loop, and reused for each attempt.
        val queryParams = request.toQueryParams()
        if (!cb.isAvailable()) {
            throw LinkitServerException("Circuit breaker is open — service unavailable", 503)
        }
        var lastError: Throwable? = null
        for (attempt in 0..retry.maxRetries) {
            try {
                rate.acquireSuspending()
                try {
                    val url = buildUrl(path, queryParams)
                    val req = Request.Builder().url(url).get().build()
                    val body = executeRequestAsync(req)
                    val result = json.decodeFromString(SkuListResponse.serializer(), body)
                    cb.recordSuccess()
                    return result
                } finally {
                    rate.release()
                }
            } catch (e: LinkitApiException) {
                if (e.isTransient()) cb.recordFailure()
                if (!retry.shouldRetry(e, attempt)) throw e
                delay(retry.getDelay(attempt))
                lastError = e
            } catch (e: IOException) {
                cb.recordFailure()
                val wrapped = LinkitServerException("Connection failed: ${e.message}", 503)
                if (!retry.shouldRetry(wrapped, attempt)) throw wrapped
                delay(retry.getDelay(attempt))
                lastError = wrapped
            }
        }
        throw lastError!!
    }

    // ---- Blocking variants ----
    fun createBlocking(request: SkuRequest): SkuResponse = runBlocking { create(request) }
    /**
     * runBlocking blocks the calling thread until the suspend call finishes, and its exceptions
     * propagate unchanged.
     */
    fun getByIdBlocking(ivId: String): SkuResponse = runBlocking { getById(ivId) }
    fun updateBlocking(ivId: String, request: SkuRequest): SkuResponse = runBlocking { update(ivId, request) }
    fun updateStockBlocking(ivId: String, request: SkuStockUpdateRequest): SkuResponse = runBlocking { updateStock(ivId, request) }
    fun deleteByIdBlocking(ivId: String) = runBlocking { deleteById(ivId) }
    @JvmOverloads
    fun listBlocking(request: SkuListRequest = SkuListRequest()): SkuListResponse = runBlocking { list(request) }
}
