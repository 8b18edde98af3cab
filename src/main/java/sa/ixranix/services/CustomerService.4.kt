package sa.ixranix.services

import java.io.IOException
import kotlinx.coroutines.delay
import okhttp3.Request
import sa.ixranix.exceptions.LinkitApiException
import sa.ixranix.exceptions.LinkitServerException
import sa.ixranix.models.CustomerListResponse

class CustomerService(
    config: LinkitConfig = LinkitConfig()
) : BaseService(config) {

    suspend fun list(
        page: Int = 1,
        limit: Int = 50,
        search: String? = null,
        status: String? = null
    ): CustomerListResponse {
        val params = buildMap {
            put("page", page.toString())
            put("limit", limit.toString())
            // Null filters are left out of the query.
            search?.let { put("search", it) }
            status?.let { put("status", it) }
        }

        val path = "/api/v1/customers"
        val retryEnabled = true

        // Checked once before the loop, so retries go ahead even if failures recorded below open
        // the breaker.
        if (!cb.isAvailable) throw LinkitServerException("Circuit breaker is open — service unavailable", 503)
        var lastError: Throwable? = null
        // One initial attempt plus up to maxRetries retries; API and connection errors may be retried.
        for (attempt in 0..retry.maxRetries) {
            try {
                rate.acquireSuspending()
                try {
                    val url = buildUrl(path, params)
                    val request = Request.Builder().url(url).get()
                        .build()
                    val body = executeRequestAsync(request)
                    val result = json.decodeFromString(
                        CustomerListResponse.serializer(),
                        body
                    )
                    cb.recordSuccess()
                    return result
                } finally {
                    // Released in finally, so the permit is returned before the catch blocks wait
                    // out the retry delay, and is never held while sleeping.
                    rate.release()
                }
            } catch (e: LinkitApiException) {
                cb.recordFailure()
                lastError = e
                if (!retryEnabled || !retry.shouldRetry(e, attempt)) throw e
                delay(retry.getDelay(attempt))
            } catch (e: IOException) {
                cb.recordFailure()
                // Wrapped as a 503 server error so the retry policy judges connection failures the
                // same way as server errors.
                val err = LinkitServerException("Connection failed: ${e.message}", 503)
                lastError = err
                if (!retryEnabled || !retry.shouldRetry(err, attempt)) throw err
                delay(retry.getDelay(attempt))
            }
        }
        // Every pass that neither returns nor throws sets lastError, so this rethrows the last
        // failure.
        throw lastError!!
    }

}
