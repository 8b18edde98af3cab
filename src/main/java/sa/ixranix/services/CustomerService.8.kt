package sa.ixranix.services

import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import sa.ixranix.exceptions.LinkitApiException
import sa.ixranix.exceptions.LinkitServerException
import sa.ixranix.models.AddressRequest
import sa.ixranix.models.CustomerAddress

/**
 * Service for managing customers in the LinkIT platform.
 */
class CustomerService : BaseService {

    /**
     * Create a customer address on LinkIT.
     */
    suspend fun createAddress(customerId: String, request: AddressRequest): CustomerAddress {
        val path = "/api/v1/customers/$customerId/addresses"

        val bodyJson = json.encodeToString(request)

        // This request is sent once and never retried
        val retryable = false
        // The range 0..0 gives exactly one attempt.
        val maxAttempt = 0

        // An open breaker fails before any rate permit is taken.
        if (!cb.isAvailable()) {
            throw LinkitServerException("Circuit breaker is open \u2014 service unavailable", 503)
        }
        var lastError: Throwable? = null
        for (attempt in 0..maxAttempt) {
            try {
                rate.acquireSuspending()
                try {
                    val req = Request.Builder()
                        .url("$baseUrl$path")
                        .post(bodyJson.toRequestBody(JSON_MEDIA))
                        .build()
                    val resp = executeRequestAsync(req)
                    val result = json.decodeFromString<CustomerAddress>(resp)
                    cb.recordSuccess()
                    return result
                } finally {
                    // The permit is released even when the request or decoding throws.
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
                // Connection errors become a 503 server error, so they pass through the same
                // breaker and retry checks as API errors.
                val wrapped = LinkitServerException("Connection failed: " + e.message, 503)
                if (retryable && retry.shouldRetry(wrapped, attempt)) {
                    delay(retry.getDelay(attempt))
                    lastError = wrapped
                } else {
                    throw wrapped
                }
            }
        }
        // Never reached while retryable is false, since the single attempt either returns or
        // throws; when retries are on, every path that finishes the loop has set lastError first.
        throw lastError!!
    }
}
