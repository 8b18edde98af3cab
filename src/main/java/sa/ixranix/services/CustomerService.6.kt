package sa.ixranix.services

import java.io.IOException
import kotlinx.coroutines.delay
import okhttp3.Request
import sa.ixranix.exceptions.LinkitApiException
import sa.ixranix.exceptions.LinkitServerException
import sa.ixranix.models.Customer

public class CustomerService(
    client: LinkitClient,
) : BaseService(client) {
    /**
     * Looks up an existing customer by phone number.
     */
    public suspend fun lookupByPhone(phone: String): Customer {
        val queryParams = mapOf("phone" to phone)
        // The breaker is checked only once, so retries go ahead even if it opens during the loop.
        if (!cb.isAvailable()) {
            throw LinkitServerException("Circuit breaker is open \u2014 service unavailable", 503)
        }
        var lastError: Throwable? = null
        val maxRetries = retry.maxRetries
        // The range is inclusive, so there are maxRetries + 1 attempts in total; a maxRetries of 3
        // allows 4 requests.
        for (attempt in 0..maxRetries) {
            try {
                rate.acquireSuspending()
                try {
                    val url = buildUrl("/api/v1/customers/lookup", queryParams)
                    val request = Request.Builder().url(url).get().build()
                    val body = executeRequestAsync(request)
                    val result = json.decodeFromString(Customer.serializer(), body)
                    cb.recordSuccess()
                    return result
                } finally {
                    // The permit is released in finally, so it is returned whether the request or
                    // decoding fails.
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
                // Connection problems are reported as a server-side unavailability.
                val wrapped = LinkitServerException("Connection failed: " + e.message, 503)
                if (retry.shouldRetry(wrapped, attempt)) {
                    delay(retry.getDelay(attempt))
                    lastError = wrapped
                } else {
                    throw wrapped
                }
            }
        }
        // Reached only after the last attempt failed and was judged retryable.
        throw lastError!!
    }

}
