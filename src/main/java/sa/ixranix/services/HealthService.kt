/*
 * Queries the health endpoint through one guarded path: each call checks the circuit breaker
 * first, then makes up to maxRetries + 1 attempts, holding a rate-limiter permit around each GET
 * and decode. check returns the decoded health response and lets errors propagate, while ping
 * turns any exception into false. The blocking variants wrap these calls for callers outside
 * coroutines.
 */
package sa.ixranix.services

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import sa.ixranix.exceptions.LinkitApiException
import sa.ixranix.exceptions.LinkitServerException
import sa.ixranix.exceptions.isTransient
import sa.ixranix.models.SystemHealthResponse
import sa.ixranix.resilience.CircuitBreaker
import sa.ixranix.resilience.RateLimiter
import sa.ixranix.resilience.RetryPolicy
import java.io.IOException

class HealthService(client: OkHttpClient, baseUrl: String, json: Json, cb: CircuitBreaker, retry: RetryPolicy, rate: RateLimiter) : BaseService(client, baseUrl, json, cb, retry, rate) {

    suspend fun check(): SystemHealthResponse {
        return executeWithPolicy(path = "/api/v1/health", retryEnabled = true) { body ->
            json.decodeFromString(SystemHealthResponse.serializer(), body)
        }
    }

    // Any failure, including an open circuit breaker, reports the service as down.
    suspend fun ping(): Boolean {
        return try {
            // The body is decoded as a string-to-string map only to confirm that it parses; the
            // map itself is discarded.
            executeWithPolicy(path = "/api/v1/health", retryEnabled = true) { body ->
                json.decodeFromString(
                    MapSerializer(String.serializer(), String.serializer()),
                    body
                )
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * runBlocking holds the calling thread until the suspending call finishes or throws.
     */
    fun checkBlocking(): SystemHealthResponse = runBlocking { check() }
    fun pingBlocking(): Boolean = runBlocking { ping() }

    private suspend fun <T> executeWithPolicy(
        path: String,
        queryParams: Map<String, String> = emptyMap(),
        retryEnabled: Boolean,
        decode: (String) -> T,
    ): T {
        if (!cb.isAvailable()) {
            // Thrown before any attempt, so no permit is taken and the breaker records nothing.
            throw LinkitServerException("Circuit breaker is open — service unavailable", 503)
        }

        var lastError: Throwable? = null
        // With maxRetries = 2, attempts 0, 1 and 2 run, which is at most three requests.
        for (attempt in 0..retry.maxRetries) {
            try {
                rate.acquireSuspending()
                try {
                    val url = buildUrl(path, queryParams)
                    val request = Request.Builder().url(url).get().build()
                    val body = executeRequestAsync(request)
                    val result = decode(body)
                    cb.recordSuccess()
                    return result
                } finally {
                    // Releasing in finally returns the permit even when the request or decode
                    // throws. A decode error of any other exception type leaves the loop at once
                    // without touching the breaker.
                    rate.release()
                }
            } catch (e: LinkitApiException) {
                // Every transient failure counts against the breaker, including ones that are
                // retried.
                if (e.isTransient()) cb.recordFailure()
                if (retryEnabled && retry.shouldRetry(e, attempt)) {
                    delay(retry.getDelay(attempt))
                    lastError = e
                } else {
                    throw e
                }
            } catch (e: IOException) {
                cb.recordFailure()
                // Connection errors always count against the breaker and are wrapped as a 503, so
                // shouldRetry judges them like server errors.
                val wrapped = LinkitServerException("Connection failed: ${e.message}", 503)
                if (retryEnabled && retry.shouldRetry(wrapped, attempt)) {
                    delay(retry.getDelay(attempt))
                    lastError = wrapped
                } else {
                    throw wrapped
                }
            }
        }
        // Reached only when the final attempt chose to retry, so lastError holds that attempt's
        // failure.
        throw lastError!!
    }
}
