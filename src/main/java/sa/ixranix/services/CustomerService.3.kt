package sa.ixranix.services

import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import sa.ixranix.exceptions.LinkitApiException
import sa.ixranix.exceptions.LinkitServerException
import sa.ixranix.models.Customer
import sa.ixranix.models.CustomerRequest

class CustomerService(
    apiKey: String,
    baseUrl: String,
    connectTimeout: Long,
    readTimeout: Long,
    enableRetry: Boolean,
    private val maxRetries: Int,
    retryMinDelay: Long,
    retryMaxDelay: Long,
    enableCircuitBreaker: Boolean,
    cbThreshold: Int,
    cbResetTimeout: Long,
    rateLimitPerSecond: Int,
) : BaseService(apiKey, baseUrl, connectTimeout, readTimeout, enableRetry, maxRetries,
    retryMinDelay, retryMaxDelay, enableCircuitBreaker, cbThreshold, cbResetTimeout, rateLimitPerSecond) {

    /** Update an existing customer by ID. */
    suspend fun update(id: String, request: CustomerRequest): Customer {
        val path = "/api/v1/customers/$id"
        // Encoded once and reused by every attempt.
        val payload = json.encodeToString(request)
        // The breaker is checked once per call, not before each retry.
        if (!cb.isAvailable()) {
            throw LinkitServerException("Circuit breaker is open \u2014 service unavailable", 503)
        }
        var lastError: Throwable? = null
        // Runs retry.maxRetries + 1 attempts, e.g. 3 retries give 4 attempts.
        for (attempt in 0..retry.maxRetries) {
            try {
                rate.acquireSuspending()
                // The rate-limit slot is released whether the call succeeds or fails.
                try {
                    val httpRequest = Request.Builder()
                        .url(baseUrl + path)
                        .put(payload.toRequestBody(BaseService.JSON_MEDIA))
                        .build()
                    val body = executeRequestAsync(httpRequest)
                    // A body that fails to decode propagates unretried and is recorded as neither
                    // success nor failure.
                    val result = json.decodeFromString<Customer>(body)
                    cb.recordSuccess()
                    return result
                } finally {
                    rate.release()
                }
            } catch (e: LinkitApiException) {
                cb.recordFailure()
                if (!retry.shouldRetry(e, attempt)) {
                    throw e
                }
                // The inner finally has already released the rate slot, so this backoff does not
                // hold it.
                delay(retry.getDelay(attempt))
                lastError = e
            } catch (e: IOException) {
                cb.recordFailure()
                // Network errors become a 503 so the retry policy judges them like server errors.
                val wrapped = LinkitServerException("Connection failed: " + e.message, 503)
                if (!retry.shouldRetry(wrapped, attempt)) {
                    throw wrapped
                }
                delay(retry.getDelay(attempt))
                lastError = wrapped
            }
        }
        // Reached only when the last attempt's failure was still judged retryable; that failure is
        // rethrown.
        throw lastError!!
    }

    /** Delete a customer by ID. */
    suspend fun deleteById(id: String) {
        httpDelete("/api/v1/customers/$id")
    }

}
