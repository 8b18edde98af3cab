/*
 * Wraps the product endpoints of a remote HTTP API in suspend calls that send JSON bodies and
 * decode JSON replies into ProductResponse or ProductListResponse. Each call first checks whether
 * the circuit breaker is available. It then holds a rate limiter permit around a single request,
 * gives the permit back in a finally block, and reports the outcome to the breaker. Reads and the
 * update repeat the request in a loop driven by the retry policy, while create makes one attempt
 * and deletion is handed to the inherited httpDelete. The Blocking variants run the same suspend
 * calls through runBlocking.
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
import sa.ixranix.models.ProductListRequest
import sa.ixranix.models.ProductListResponse
import sa.ixranix.models.ProductRequest
import sa.ixranix.models.ProductResponse
import sa.ixranix.resilience.CircuitBreaker
import sa.ixranix.resilience.RateLimiter
import sa.ixranix.resilience.RetryPolicy

/**
 * The six dependencies go straight to BaseService, so the methods below reach baseUrl, json, cb,
 * retry and rate through what BaseService exposes rather than through properties declared here.
 */
class ProductService(
    client: OkHttpClient,
    baseUrl: String,
    json: Json,
    cb: CircuitBreaker,
    retry: RetryPolicy,
    rate: RateLimiter
) : BaseService(client, baseUrl, json, cb, retry, rate) {

    suspend fun create(request: ProductRequest): ProductResponse{
        val path = "/api/v1/products"
        // The body is encoded before the breaker check, so a serialization error surfaces before
        // any permit is taken or any outcome is recorded.
        val bodyJson = json.encodeToString(ProductRequest.serializer(), request)

        // An open breaker fails fast with a 503, taking no rate permit and recording neither
        // success nor failure.
        if (!cb.isAvailable()) throw LinkitServerException(
            "Circuit breaker is open — service unavailable",
            503
        )
        // POST is not retried: a single attempt only
        return try {
            rate.acquireSuspending()
            try {
                val req = Request.Builder()
                    .url("$baseUrl$path")
                    .post(bodyJson.toRequestBody(JSON_MEDIA))
                    .build()
                // Success is recorded only after the reply decodes. A decoding error is neither a
                // LinkitApiException nor an IOException, so it escapes without touching the
                // breaker.
                executeRequestAsync(req).let { json.decodeFromString(ProductResponse.serializer(), it) }.also { cb.recordSuccess() }
            } finally { rate.release() }
        }
        catch (e: LinkitApiException) { if (e.isTransient()) cb.recordFailure(); throw e }
        catch (e: IOException) {
            // Network errors always count against the breaker. They are rethrown as a 503
            // LinkitServerException so that callers handle one exception type.
            cb.recordFailure()
            throw LinkitServerException("Connection failed: ${e.message}", 503)
        }
    }

    suspend fun getById(ivId: String): ProductResponse {
        val path = "/api/v1/products/iv/$ivId"

        if (!cb.isAvailable()) throw LinkitServerException(
            "Circuit breaker is open — service unavailable",
            503
        )

        var lastError: Throwable? = null
        // The range is inclusive, so maxRetries of 3 allows attempts 0, 1, 2 and 3, which is four
        // requests at most.
        for (attempt in 0..retry.maxRetries) {
            try {
                rate.acquireSuspending()
                try {
                    val url = buildUrl(path, emptyMap())
                    val req = Request.Builder()
                        .url(url)
                        .get()
                        .build()

                    // Returning from inside the try leaves the loop at once, and the finally below
                    // still releases the permit.
                    return executeRequestAsync(req)
                        .let { json.decodeFromString(ProductResponse.serializer(), it) }
                        .also { cb.recordSuccess() }
                } finally {
                    // The permit is released before the catch blocks run, so a retry that is
                    // waiting in delay holds no permit.
                    rate.release()
                }
            } catch (e: LinkitApiException) {
                // Every transient failure counts against the breaker, including ones that are then
                // retried, so one call can record several failures.
                if (e.isTransient()) cb.recordFailure()
                // The policy decides from both the error and the attempt index, and the same index
                // picks the backoff. The delay suspends rather than blocks, and it ends early if
                // the coroutine is cancelled.
                if (retry.shouldRetry(e, attempt)) {
                    lastError = e
                    delay(retry.getDelay(attempt))
                    continue
                }
                // A non-retryable error is rethrown at once. If it is also non-transient, the
                // breaker sees nothing for this call.
                throw e
            } catch (e: IOException) {
                cb.recordFailure()
                val wrapped = LinkitServerException("Connection failed: ${e.message}", 503)
                if (retry.shouldRetry(wrapped, attempt)) {
                    lastError = wrapped
                    delay(retry.getDelay(attempt))
                    continue
                }
                throw wrapped
            }
        }
        // Reached only when shouldRetry still allowed a retry on the final attempt; lastError then
        // holds that attempt's failure.
        throw lastError!!

    }

    suspend fun update(ivId: String, request: ProductRequest): ProductResponse {
        val path = "/api/v1/products/iv/$ivId"
        // The body is encoded once and reused for every attempt.
        val bodyJson = json.encodeToString(ProductRequest.serializer(), request)

        if (!cb.isAvailable()) throw LinkitServerException(
            "Circuit breaker is open — service unavailable",
            503
        )

        var lastError: Throwable? = null
        // Unlike create, the PUT goes through the same retry loop as the reads.
        for (attempt in 0..retry.maxRetries) {
            try {
                rate.acquireSuspending()
                try {
                    // The URL is joined from baseUrl and path directly rather than through
                    // buildUrl.
                    val req = Request.Builder()
                        .url("$baseUrl$path")
                        .put(bodyJson.toRequestBody(JSON_MEDIA))
                        .build()
                    return executeRequestAsync(req)
                        .let { json.decodeFromString(ProductResponse.serializer(), it) }
                        .also { cb.recordSuccess() }
                } finally {
                    rate.release()
                }
            } catch (e: LinkitApiException) {
                if (e.isTransient()) cb.recordFailure()
                if (retry.shouldRetry(e, attempt)) {
                    lastError = e
                    delay(retry.getDelay(attempt))
                    continue
                }
                throw e
            } catch (e: IOException) {
                cb.recordFailure()
                val wrapped = LinkitServerException("Connection failed: ${e.message}", 503)
                if (retry.shouldRetry(wrapped, attempt)) {
                    lastError = wrapped
                    delay(retry.getDelay(attempt))
                    continue
                }
                throw wrapped
            }
        }
        // Holds the failure of the final attempt when the policy still allowed a retry there.
        throw lastError!!
    }

    suspend fun deleteById(ivId: String){
        val path = "/api/v1/products/iv/$ivId"
        // Breaker, rate limiting and retry behaviour for deletion depend entirely on httpDelete.
        httpDelete(path)
    }

    suspend fun list(request: ProductListRequest = ProductListRequest()): ProductListResponse {
        val path = "/api/v1/products"
        // The query parameters are computed once, and each attempt rebuilds its URL from the same
        // map.
        val queryParams: Map<String, String> = request.toQueryParams()

        if (!cb.isAvailable()) throw LinkitServerException(
            "Circuit breaker is open — service unavailable",
            503
        )

        var lastError: Throwable? = null
        for (attempt in 0..retry.maxRetries) {
            try {
                rate.acquireSuspending()
                try {
                    val url = buildUrl(path, queryParams)
                    val req = Request.Builder()
                        .url(url)
                        .get()
                        .build()

                    return executeRequestAsync(req)
                        .let { json.decodeFromString(ProductListResponse.serializer(), it) }
                        .also { cb.recordSuccess() }
                } finally {
                    rate.release()
                }
            } catch (e: LinkitApiException) {
                if (e.isTransient()) cb.recordFailure()
                if (retry.shouldRetry(e, attempt)) {
                    lastError = e
                    delay(retry.getDelay(attempt))
                    continue
                }
                throw e
            } catch (e: IOException) {
                cb.recordFailure()
                val wrapped = LinkitServerException("Connection failed: ${e.message}", 503)
                if (retry.shouldRetry(wrapped, attempt)) {
                    lastError = wrapped
                    delay(retry.getDelay(attempt))
                    continue
                }
                throw wrapped
            }
        }
        throw lastError!!

    }

    /**
     * runBlocking blocks the calling thread until the suspend call finishes and rethrows whatever
     * it throws.
     */
    fun createBlocking(request: ProductRequest) = runBlocking { create(request) }

    fun getByIdBlocking(ivId: String) = runBlocking { getById(ivId) }

    fun updateBlocking(ivId: String, request: ProductRequest) = runBlocking { update(ivId, request) }

    fun deleteByIdBlocking(ivId: String) = runBlocking { deleteById(ivId) }

    @JvmOverloads
    fun listBlocking(request: ProductListRequest = ProductListRequest()) = runBlocking { list(request) }

}
