package sa.ixranix.services

import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import sa.ixranix.exceptions.LinkitApiException
import sa.ixranix.exceptions.LinkitServerException
import sa.ixranix.models.Customer
import sa.ixranix.resilience.CircuitBreaker
import sa.ixranix.resilience.RateLimiter
import sa.ixranix.resilience.RetryHandler

class CustomerService(
    baseUrl: String,
    token: String,
    timeout: Long,
    httpClient: OkHttpClient,
    jsonInstance: Json,
    rateLimiter: RateLimiter,
    circuitBreaker: CircuitBreaker,
    retryHandler: RetryHandler
) : BaseService(baseUrl, token, timeout, httpClient, jsonInstance, rateLimiter, circuitBreaker, retryHandler) {

    /**
     * Lookup a customer by email (async).
     * @param email The customer email address.
     */
    suspend fun lookupByEmail(email: String): Customer {
        val path = "/api/v1/customers/lookup"
        val queryParams = mapOf("email" to email)
        // The breaker is checked once, before any attempt, so an open breaker fails fast without
        // taking a rate-limiter permit.
        if (!cb.isAvailable()) {
            throw LinkitServerException("Circuit breaker is open \u2014 service unavailable", 503)
        }
        var lastError: Throwable? = null
        // The range is inclusive, so maxRetries 3 allows 4 attempts, numbered 0 to 3.
        for (attempt in 0..retry.maxRetries) {
            try {
                rate.acquireSuspending()
                // The rate-limiter permit is released whether the request succeeds or fails.
                try {
                    val url = buildUrl(path, queryParams)
                    val request = Request.Builder()
                        .url(url)
                        .get()
                        .build()
                    val body = executeRequestAsync(request)
                    val result = json.decodeFromString<Customer>(body)
                    cb.recordSuccess()
                    return result
                } finally {
                    rate.release()
                }
            } catch (e: LinkitApiException) {
                // Every failed attempt counts against the breaker, including ones that are
                // retried.
                cb.recordFailure()
                if (retry.shouldRetry(e, attempt)) {
                    delay(retry.getDelay(attempt))
                    lastError = e
                } else {
                    throw e
                }
            } catch (e: IOException) {
                cb.recordFailure()
                // Wrapping as a 503 server error lets the retry policy treat connection failures
                // like server-side failures.
                val wrapped = LinkitServerException("Connection failed: " + e.message, 503)
                if (retry.shouldRetry(wrapped, attempt)) {
                    delay(retry.getDelay(attempt))
                    lastError = wrapped
                } else {
                    throw wrapped
                }
            }
        }
        // The loop ends without returning only after retryable failures, so this rethrows the most
        // recent one.
        throw lastError!!
    }

}
