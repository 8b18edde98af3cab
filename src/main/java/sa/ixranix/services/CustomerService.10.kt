package sa.ixranix.services

import java.io.IOException
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import sa.ixranix.exceptions.LinkitApiException
import sa.ixranix.exceptions.LinkitServerException
import sa.ixranix.models.CustomerGroup
import sa.ixranix.models.CustomerGroupRequest
import sa.ixranix.resilience.CircuitBreaker
import sa.ixranix.resilience.RateLimiter
import sa.ixranix.resilience.RetryHandler

class CustomerService(
    baseUrl: String?,
    apiKey: String?,
    cb: CircuitBreaker?,
    retry: RetryHandler?,
    rate: RateLimiter?,
    httpClient: OkHttpClient?,
) : BaseService(baseUrl, apiKey, cb, retry, rate, httpClient) {

    // Posts a customer group, guarded by the circuit breaker and the rate limiter.
    suspend fun createGroup(
        request: CustomerGroupRequest,
    ): CustomerGroup {
        val path = "/api/v1/customer-groups"
        val body = json.encodeToString(
            CustomerGroupRequest.serializer(), request
        )

        // The breaker is checked before a rate permit is taken, so an open breaker fails at once
        // with 503 and holds no permit.
        if (!cb.isAvailable()) {
            throw LinkitServerException("Circuit breaker is open \u2014 service unavailable", 503)
        }
        // This call is made once and is not retried.
        val retryable = false
        val lastAttempt = 0
        var lastError: Throwable? = null
        // With lastAttempt at 0 and retryable false, this runs once and every caught error is
        // rethrown.
        for (attempt in 0..lastAttempt) {
            try {
                rate.acquireSuspending()
                try {
                    val httpRequest = Request.Builder()
                        .url(baseUrl + path)
                        .post(body.toRequestBody(JSON_MEDIA))
                        .build()
                    val responseBody = executeRequestAsync(httpRequest)
                    val result = json.decodeFromString<CustomerGroup>(responseBody)
                    // Success is recorded only after the response decodes.
                    cb.recordSuccess()
                    return result
                } finally {
                    // Runs whether the request or decoding throws, so every acquired permit is
                    // given back.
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
                // Connection errors surface as a 503 LinkitServerException, the same status as an
                // open breaker.
                val wrapped = LinkitServerException("Connection failed: " + e.message, 503)
                if (retryable && retry.shouldRetry(wrapped, attempt)) {
                    delay(retry.getDelay(attempt))
                    lastError = wrapped
                } else {
                    throw wrapped
                }
            }
        }
        throw lastError!!
    }
}
