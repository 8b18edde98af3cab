package sa.ixranix.services

import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import sa.ixranix.exceptions.LinkitServerException
import sa.ixranix.exceptions.LinkitApiException
import sa.ixranix.models.Customer
import sa.ixranix.resilience.CircuitBreaker
import sa.ixranix.resilience.RateLimiter
import sa.ixranix.resilience.RetryInterceptor

class CustomerService internal constructor(
    json: Json,
    client: OkHttpClient,
    retry: RetryInterceptor,
    rate: RateLimiter,
    cb: CircuitBreaker,
    baseUrl: HttpUrl,
    locale: String,
) : BaseService(json, client, retry, rate, cb, baseUrl, locale) {

    // Looks up a customer by id behind the circuit breaker and rate limiter, retrying
    // API and connection failures as the retry policy allows.
    suspend fun getById(id: String): Customer {
        val path = "/api/v1/customers/$id"
        val queryParams = emptyMap<String, String>()
        
        if (!cb.isAvailable()) {
            throw LinkitServerException("Circuit breaker is open \u2014 service unavailable", 503)
        }
        
        var lastError: Throwable? = null
        // The range is inclusive, so maxRetries 3 gives up to 4 attempts.
        for (attempt in 0..retry.maxRetries) {
            try {
                rate.acquireSuspending()
                try {
                    val url = buildUrl(path, queryParams)
                    val request = Request.Builder().url(url).get().build()
                    val body = executeRequestAsync(request)
                    val result = json.decodeFromString(Customer.serializer(), body)
                    cb.recordSuccess()
                    return result
                } finally {
                    // The permit is released on success and on every exception, so a failed
                    // attempt never holds a rate slot through the retry delay.
                    rate.release()
                }
            } catch (e: LinkitApiException) {
                cb.recordFailure()
                if (retry.shouldRetry(e, attempt)) {
                    lastError = e
                    delay(retry.getDelay(attempt))
                } else {
                    throw e
                }
            } catch (e: IOException) {
                cb.recordFailure()
                // Connection errors become a 503 server exception so the retry policy judges them
                // like a server failure.
                val wrapped = LinkitServerException("Connection failed: ${e.message}", 503)
                if (retry.shouldRetry(wrapped, attempt)) {
                    lastError = wrapped
                    delay(retry.getDelay(attempt))
                } else {
                    throw wrapped
                }
            }
        }
        // The loop ends only after a retryable failure on the last attempt, and that path always
        // sets lastError, so it is non-null here.
        throw lastError!!
    }

}
