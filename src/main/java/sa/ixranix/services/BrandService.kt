/*
 * Wraps the brand REST endpoints in suspend calls that share one pattern: check the circuit
 * breaker, take a rate-limiter permit, send the request, decode the JSON reply and report the
 * outcome to the breaker. The read, update and list calls repeat attempts under the retry policy,
 * waiting between them, while create sends once. In the methods that build their own requests, an
 * IOException becomes a LinkitServerException with status 503, so callers and the retry policy see
 * one error shape. Each suspend method has a Blocking twin for callers outside coroutines.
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
import sa.ixranix.models.Brand
import sa.ixranix.models.BrandListResponse
import sa.ixranix.models.BrandRequest
import sa.ixranix.resilience.CircuitBreaker
import sa.ixranix.resilience.RateLimiter
import sa.ixranix.resilience.RetryPolicy

/**
 * Constructor parameters are only passed on to BaseService, whose json, cb, retry, rate and
 * baseUrl members the methods below read.
 */
class BrandService internal constructor(
    client: OkHttpClient,
    baseUrl: String,
    json: Json,
    cb: CircuitBreaker,
    retry: RetryPolicy,
    rate: RateLimiter
) : BaseService(client, baseUrl, json, cb, retry, rate) {

    suspend fun create(request: BrandRequest): Brand {
        val path = "/api/v1/brands"
        val payload = json.encodeToString(BrandRequest.serializer(), request)
        // The breaker is checked once, before any permit is taken, so an open breaker fails fast
        // with 503; it is not checked again between attempts.
        if (!cb.isAvailable()) {
            throw LinkitServerException("Circuit breaker is open \u2014 service unavailable", 503)
        }
        // POST requests are sent once and never retried.
        try {
            // The permit is released in the inner finally, so a failed attempt gives it back
            // before the outer catch runs and before any retry delay.
            rate.acquireSuspending()
            try {
                val httpRequest = Request.Builder()
                    .url(baseUrl + path)
                    .post(payload.toRequestBody(JSON_MEDIA))
                    .build()
                val body = executeRequestAsync(httpRequest)
                // A decoding failure is neither an API error nor an IOException, so it leaves this
                // method without recording success or failure on the breaker.
                val result = json.decodeFromString(Brand.serializer(), body)
                cb.recordSuccess()
                return result
            } finally {
                rate.release()
            }
        } catch (e: LinkitApiException) {
            // Only transient API errors count against the breaker; others are rethrown without
            // touching it.
            if (e.isTransient()) cb.recordFailure()
            throw e
        } catch (e: IOException) {
            cb.recordFailure()
            throw LinkitServerException("Connection failed: ${e.message}", 503)
        }
    }

    suspend fun getById(id: String): Brand {
        val path = "/api/v1/brands/$id"
        if (!cb.isAvailable()) {
            throw LinkitServerException("Circuit breaker is open \u2014 service unavailable", 503)
        }
        var lastError: Throwable? = null
        // The range is inclusive, so maxRetries = 3 allows up to four attempts, each one checked
        // by shouldRetry with its zero-based attempt number.
        for (attempt in 0..retry.maxRetries) {
            try {
                rate.acquireSuspending()
                try {
                    val httpRequest = Request.Builder().url(buildUrl(path, emptyMap())).get().build()
                    val body = executeRequestAsync(httpRequest)
                    val result = json.decodeFromString(Brand.serializer(), body)
                    cb.recordSuccess()
                    return result
                } finally {
                    rate.release()
                }
            } catch (e: LinkitApiException) {
                // Every transient failure counts against the breaker, not just the final one.
                if (e.isTransient()) cb.recordFailure()
                if (!retry.shouldRetry(e, attempt)) throw e
                // The delay grows or stays fixed as getDelay decides for this attempt number;
                // lastError keeps the exception in case this was the last iteration.
                delay(retry.getDelay(attempt))
                lastError = e
            } catch (e: IOException) {
                cb.recordFailure()
                // Wrapping first lets the retry policy judge a dropped connection as a 503 server
                // error.
                val wrapped = LinkitServerException("Connection failed: ${e.message}", 503)
                if (!retry.shouldRetry(wrapped, attempt)) throw wrapped
                delay(retry.getDelay(attempt))
                lastError = wrapped
            }
        }
        // Reached only if the policy still allowed a retry after the final attempt, so the last
        // attempt's exception is thrown.
        throw lastError!!
    }

    suspend fun update(id: String, request: BrandRequest): Brand {
        val path = "/api/v1/brands/$id"
        val payload = json.encodeToString(BrandRequest.serializer(), request)
        if (!cb.isAvailable()) {
            throw LinkitServerException("Circuit breaker is open \u2014 service unavailable", 503)
        }
        var lastError: Throwable? = null
        // Unlike create, this PUT is retried, so the same payload may be sent more than once.
        for (attempt in 0..retry.maxRetries) {
            try {
                rate.acquireSuspending()
                try {
                    val httpRequest = Request.Builder()
                        .url(baseUrl + path)
                        .put(payload.toRequestBody(JSON_MEDIA))
                        .build()
                    val body = executeRequestAsync(httpRequest)
                    val result = json.decodeFromString(Brand.serializer(), body)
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

    suspend fun deleteById(id: String) {
        // Breaker, retry and rate limiting here are whatever httpDelete in BaseService applies.
        httpDelete("/api/v1/brands/$id")
    }

    suspend fun list(page: Int = 1, limit: Int = 50, search: String? = null): BrandListResponse {
        // Search is left out when null; list(2) sends page=2 and limit=50 only.
        val params = buildMap {
            put("page", page.toString())
            put("limit", limit.toString())
            if (search != null) put("search", search)
        }
        val path = "/api/v1/brands"
        if (!cb.isAvailable()) {
            throw LinkitServerException("Circuit breaker is open \u2014 service unavailable", 503)
        }
        var lastError: Throwable? = null
        for (attempt in 0..retry.maxRetries) {
            try {
                rate.acquireSuspending()
                try {
                    val httpRequest = Request.Builder().url(buildUrl(path, params)).get().build()
                    val body = executeRequestAsync(httpRequest)
                    val result = json.decodeFromString(BrandListResponse.serializer(), body)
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

    /**
     * runBlocking holds the calling thread until the suspend call finishes and rethrows its
     * exception.
     */
    fun createBlocking(request: BrandRequest): Brand = runBlocking { create(request) }

    fun getByIdBlocking(id: String): Brand = runBlocking { getById(id) }

    fun updateBlocking(id: String, request: BrandRequest): Brand = runBlocking { update(id, request) }

    fun deleteByIdBlocking(id: String) = runBlocking { deleteById(id) }

    /**
     * JvmOverloads gives Java callers overloads for the default page, limit and search values.
     */
    @JvmOverloads
    fun listBlocking(page: Int = 1, limit: Int = 50, search: String? = null): BrandListResponse = runBlocking { list(page, limit, search) }
}
