package sa.ixranix.services

import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import sa.ixranix.exceptions.LinkitApiException
import sa.ixranix.exceptions.LinkitServerException
import sa.ixranix.models.CustomerListResponse
import sa.ixranix.resilience.CircuitBreaker
import sa.ixranix.resilience.RateLimiter
import sa.ixranix.resilience.RetryPolicy

class CustomerService internal constructor(
    baseUrl: String, apiKey: String, client: OkHttpClient,
    retry: RetryPolicy, cb: CircuitBreaker, rate: RateLimiter
) : BaseService(baseUrl, apiKey, client, retry, cb, rate) {

    /**
     * Search across customers.
     *
     * POST /api/v1/customers/search
     *
     * @param query search term
     * @param page results page number (default 1)
     * @param limit results per page  (default 50)
     * @return [CustomerListResponse]
     */
    suspend fun search(query: String, page: Int = 1, limit: Int = 50): CustomerListResponse {
        val path = "/api/v1/customers/search"
        // Page and limit go out as strings so the map has one value type, e.g.
        // {"query":"x","page":"1","limit":"50"}.
        val body = json.encodeToString(mapOf("query" to query, "page" to page.toString(), "limit" to limit.toString()))

        // Checked once before any attempt, so an open breaker fails with 503 without taking a
        // rate-limiter slot.
        if (!cb.isAvailable()) {
            throw LinkitServerException("Circuit breaker is open \u2014 service unavailable", 503)
        }
        // With retryable false and lastAttempt 0, the loop makes one attempt and every caught
        // failure is rethrown.
        val retryable = false
        val lastAttempt = 0
        var lastError: Throwable? = null
        // Each attempt holds a rate-limiter slot; failures are reported to the circuit breaker
        // and retried only when retryable and the retry policy allows it.
        for (attempt in 0..lastAttempt) {
            try {
                rate.acquireSuspending()
                try {
                    val request = Request.Builder()
                        .url(baseUrl + path)
                        .post(body.toRequestBody(BaseService.JSON_MEDIA))
                        .build()
                    val responseBody = executeRequestAsync(request)
                    val result = json.decodeFromString<CustomerListResponse>(responseBody)
                    cb.recordSuccess()
                    return result
                } finally {
                    // The slot is released before the catch blocks run, so a retry delay never
                    // holds it.
                    rate.release()
                }
            } catch (e: LinkitApiException) {
                cb.recordFailure()
                if (retryable && retry.shouldRetry(e, attempt)) {
                    delay(retry.getDelay(attempt))
                    lastError = e
                } else {
                    throw e
                }
            } catch (e: IOException) {
                cb.recordFailure()
                // Only the message is kept, so retry and callers see one exception type.
                val wrapped = LinkitServerException("Connection failed: " + e.message, 503)
                if (retryable && retry.shouldRetry(wrapped, attempt)) {
                    delay(retry.getDelay(attempt))
                    lastError = wrapped
                } else {
                    throw wrapped
                }
            }
        }
        // Reached only after every attempt failed and was retried.
        throw lastError!!
    }
}
