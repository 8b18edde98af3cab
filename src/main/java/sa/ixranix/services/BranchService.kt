/*
 * Sends branch create, read, update, delete and list calls over HTTP through the client, circuit
 * breaker, retry policy and rate limiter passed to the base service. Create, read, update and list
 * check the breaker once up front, then hold a rate-limiter permit around each HTTP attempt and
 * free it in a finally block, so a failed attempt still returns its permit. Read, update and list
 * loop over attempts under the retry policy, while create makes a single attempt. Each suspending
 * call has a blocking twin that runs it inside runBlocking.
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
import sa.ixranix.models.BranchCreateResponse
import sa.ixranix.models.BranchListOptions
import sa.ixranix.models.BranchListResponse
import sa.ixranix.models.BranchRequest
import sa.ixranix.models.BranchResponse
import sa.ixranix.models.BranchUpdateResponse
import sa.ixranix.resilience.CircuitBreaker
import sa.ixranix.resilience.RateLimiter
import sa.ixranix.resilience.RetryPolicy

/**
 * Each call checks the circuit breaker, holds one rate-limiter permit per attempt and reports
 * every success and transient failure back to the breaker.
 */
class BranchService(
    client: OkHttpClient,
    baseUrl: String,
    json: Json,
    cb: CircuitBreaker,
    retry: RetryPolicy,
    rate: RateLimiter
) : BaseService(client, baseUrl, json, cb, retry, rate) {

    /**
     * Makes one POST attempt with no retry loop: an API error is rethrown as is, and an
     * IOException is rethrown as a 503 server exception.
     */
    suspend fun create(request: BranchRequest): BranchCreateResponse {
        val path = "/api/v1/branches"
        // A missing active flag is filled in as true before encoding, so a request with active =
        // null creates an active branch, while an explicit false is kept.
        val payload = json.encodeToString(
            BranchRequest.serializer(),
            request.copy(active = request.active ?: true)
        )

        // The breaker is checked once per call, before any permit is taken, so an open breaker
        // fails fast with a 503 and sends no request.
        if (!cb.isAvailable()) {
            throw LinkitServerException("Circuit breaker is open — service unavailable", 503)
        }
        return try {
            rate.acquireSuspending()
            try {
                val httpRequest = Request.Builder()
                    .url("$baseUrl$path")
                    .post(payload.toRequestBody(JSON_MEDIA))
                    .build()
                val body = executeRequestAsync(httpRequest)
                val response = json.decodeFromString(BranchCreateResponse.serializer(), body)
                // Success is recorded only after the body decodes; a decode error is neither an
                // API error nor an IOException, so it escapes both catches and is not reported to
                // the breaker.
                cb.recordSuccess()
                response
            } finally {
                rate.release()
            }
        } catch (e: LinkitApiException) {
            // Only errors that isTransient accepts count against the breaker; other API errors are
            // rethrown without touching it.
            if (e.isTransient()) cb.recordFailure()
            throw e
        } catch (e: IOException) {
            // A connection-level failure always counts as a breaker failure, and its message is
            // kept in the 503 that replaces it.
            cb.recordFailure()
            throw LinkitServerException("Connection failed: ${e.message}", 503)
        }
    }

    suspend fun getById(ivId: String): BranchResponse {
        val path = branchPath(ivId)

        if (!cb.isAvailable()) {
            throw LinkitServerException("Circuit breaker is open — service unavailable", 503)
        }
        // Holds the error from the latest failed attempt; every catch sets it before any break, so
        // it is non-null once the loop ends without returning.
        var lastError: Throwable? = null
        // Allows up to maxRetries + 1 attempts; for example, maxRetries = 2 gives attempts 0, 1
        // and 2.
        for (attempt in 0..retry.maxRetries) {
            try {
                // The inner finally releases this permit before the outer catch runs, so the retry
                // delay is spent without holding a permit.
                rate.acquireSuspending()
                try {
                    val url = buildUrl(path, emptyMap())
                    val request = Request.Builder()
                        .url(url)
                        .get()
                        .build()
                    val body = executeRequestAsync(request)
                    val response = json.decodeFromString(BranchResponse.serializer(), body)
                    cb.recordSuccess()
                    return response
                } finally {
                    rate.release()
                }
            } catch (e: LinkitApiException) {
                if (e.isTransient()) cb.recordFailure()
                lastError = e
                // A false from shouldRetry ends the loop so the last error is thrown; otherwise
                // the loop sleeps for this attempt's delay before trying again.
                if (!retry.shouldRetry(e, attempt)) break
                delay(retry.getDelay(attempt))
            } catch (e: IOException) {
                cb.recordFailure()
                // Wrapping the IOException as a 503 server exception lets shouldRetry judge
                // connection failures by the same exception type it sees for server errors.
                lastError = LinkitServerException("Connection failed: ${e.message}", 503)
                if (!retry.shouldRetry(lastError, attempt)) break
                delay(retry.getDelay(attempt))
            }
        }
        // Reached after a break or after the final attempt fails, so the caller sees the error
        // from the last attempt made.
        throw lastError!!
    }

    suspend fun update(ivId: String, request: BranchRequest): BranchUpdateResponse {
        val path = branchPath(ivId)
        // Encoded once and reused on every attempt; unlike create, no default is filled in for
        // active.
        val payload = json.encodeToString(BranchRequest.serializer(), request)

        if (!cb.isAvailable()) {
            throw LinkitServerException("Circuit breaker is open — service unavailable", 503)
        }
        var lastError: Throwable? = null
        // The PUT is retried under the same policy as reads, so the same payload may be sent more
        // than once.
        for (attempt in 0..retry.maxRetries) {
            try {
                rate.acquireSuspending()
                try {
                    val httpRequest = Request.Builder()
                        .url("$baseUrl$path")
                        .put(payload.toRequestBody(JSON_MEDIA))
                        .build()
                    val body = executeRequestAsync(httpRequest)
                    val response = json.decodeFromString(BranchUpdateResponse.serializer(), body)
                    cb.recordSuccess()
                    return response
                } finally {
                    rate.release()
                }
            } catch (e: LinkitApiException) {
                if (e.isTransient()) cb.recordFailure()
                lastError = e
                if (!retry.shouldRetry(e, attempt)) break
                delay(retry.getDelay(attempt))
            } catch (e: IOException) {
                cb.recordFailure()
                lastError = LinkitServerException("Connection failed: ${e.message}", 503)
                if (!retry.shouldRetry(lastError, attempt)) break
                delay(retry.getDelay(attempt))
            }
        }
        throw lastError!!
    }

    suspend fun deleteById(ivId: String) {
        // The id goes through branchPath before the base service's httpDelete sends the request.
        httpDelete(branchPath(ivId))
    }

    suspend fun list(options: BranchListOptions = BranchListOptions()): BranchListResponse {
        val path = "/api/v1/branches"
        // Computed once and reused for the URL of every attempt.
        val queryParams = options.toQuery()

        if (!cb.isAvailable()) {
            throw LinkitServerException("Circuit breaker is open — service unavailable", 503)
        }
        var lastError: Throwable? = null
        for (attempt in 0..retry.maxRetries) {
            try {
                rate.acquireSuspending()
                try {
                    val url = buildUrl(path, queryParams)
                    val request = Request.Builder()
                        .url(url)
                        .get()
                        .build()
                    val body = executeRequestAsync(request)
                    val response = json.decodeFromString(BranchListResponse.serializer(), body)
                    cb.recordSuccess()
                    return response
                } finally {
                    rate.release()
                }
            } catch (e: LinkitApiException) {
                if (e.isTransient()) cb.recordFailure()
                lastError = e
                if (!retry.shouldRetry(e, attempt)) break
                delay(retry.getDelay(attempt))
            } catch (e: IOException) {
                cb.recordFailure()
                lastError = LinkitServerException("Connection failed: ${e.message}", 503)
                if (!retry.shouldRetry(lastError, attempt)) break
                delay(retry.getDelay(attempt))
            }
        }
        throw lastError!!
    }

    /**
     * The id is passed through encodePathSegment before it becomes the final segment of the branch
     * path.
     */
    private fun branchPath(ivId: String): String = "/api/v1/branches/${encodePathSegment(ivId)}"

    /** Blocking wrapper for [create]. */
    fun createBlocking(request: BranchRequest): BranchCreateResponse {
        // runBlocking holds the calling thread until create finishes and rethrows any exception it
        // throws.
        return runBlocking { create(request) }
    }

    /** Blocking wrapper for [getById]. */
    fun getByIdBlocking(ivId: String): BranchResponse {
        return runBlocking { getById(ivId) }
    }

    /** Blocking wrapper for [update]. */
    fun updateBlocking(ivId: String, request: BranchRequest): BranchUpdateResponse {
        return runBlocking { update(ivId, request) }
    }

    /** Blocking wrapper for [deleteById]. */
    fun deleteByIdBlocking(ivId: String) {
        runBlocking { deleteById(ivId) }
    }

    /** Blocking wrapper for [list]. */
    fun listBlocking(options: BranchListOptions = BranchListOptions()): BranchListResponse {
        // The default matches the one on list, so a call with no arguments lists with the defaults
        // of BranchListOptions().
        return runBlocking { list(options) }
    }

}
