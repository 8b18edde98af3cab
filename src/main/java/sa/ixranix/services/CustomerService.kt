package sa.ixranix.services

import java.io.IOException
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import sa.ixranix.exceptions.LinkitApiException
import sa.ixranix.exceptions.LinkitServerException
import sa.ixranix.models.Customer
import sa.ixranix.models.CustomerRequest
import sa.ixranix.resilience.CircuitBreaker
import sa.ixranix.resilience.RateLimiter
import sa.ixranix.resilience.RetryPolicy

class CustomerService(
    client: OkHttpClient,
    baseUrl: String,
    json: Json,
    cb: CircuitBreaker,
    retry: RetryPolicy,
    rate: RateLimiter,
) : BaseService(client, baseUrl, json, cb, retry, rate) {

    private companion object {
        const val ENDPOINT = "/api/v1/customers"
    }

    /**
    * Register Customer.
    *
    * @param request required
    * @return Customer
    */
    suspend fun create(request: CustomerRequest): Customer {
        val path = ENDPOINT
        val body = json.encodeToString(CustomerRequest.serializer(), request)

        // Checked before taking a rate permit, so an open breaker fails fast without using one;
        // this 503 is never recorded as a breaker failure.
        if (!cb.isAvailable()) throw LinkitServerException("Circuit breaker is open — service unavailable", 503)

        return try {
            rate.acquireSuspending()
            try {
                val httpReq = Request.Builder()
                    .url(baseUrl + path)
                    .post(body.toRequestBody(JSON_MEDIA))
                    .build()
                val responseBody = executeRequestAsync(httpReq)
                val result = json.decodeFromString(Customer.serializer(), responseBody)
                // Success is recorded only after the body decodes into a Customer.
                cb.recordSuccess()
                result
            } finally {
                // Runs on every exit path, including a decode error, so each acquired permit is
                // returned exactly once.
                rate.release()
            }
        } catch (e: LinkitApiException) {
            cb.recordFailure()
            throw e
        } catch (e: IOException) {
            cb.recordFailure()
            // Connection-level errors surface to callers as a 503 LinkitServerException.
            throw LinkitServerException("Connection failed: ${e.message}", 503)
        }
    }
}
