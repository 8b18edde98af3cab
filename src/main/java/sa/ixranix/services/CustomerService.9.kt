package sa.ixranix.services

import java.io.IOException
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import sa.ixranix.exceptions.LinkitApiException
import sa.ixranix.exceptions.LinkitServerException
import sa.ixranix.models.AddressRequest
import sa.ixranix.models.Customer
import sa.ixranix.models.CustomerAddress
import sa.ixranix.models.CustomerListResponse
import sa.ixranix.models.CustomerRequest
import sa.ixranix.models.PaginationParams

/**
 * Customer API service — manage customers and their addresses.
 */
class CustomerService : BaseService() {

    /** Create a new customer. */
    suspend fun create(request: CustomerRequest): Customer {
        return httpPost("/api/v1/customers", request, Customer.serializer())
    }

    /** List customers with optional pagination. */
    suspend fun list(params: PaginationParams? = null): CustomerListResponse {
        var path = "/api/v1/customers"
        if (params != null) {
            val query = params.toQueryString()
            // The query is added only when non-empty, so the path never ends in a bare "?".
            if (query.isNotEmpty()) path += "?$query"
        }
        return httpGet(path, CustomerListResponse.serializer())
    }

    /** Get a customer by ID. */
    suspend fun get(id: String): Customer {
        return httpGet("/api/v1/customers/$id", Customer.serializer())
    }

    /** Update an existing customer. */
    suspend fun update(id: String, request: CustomerRequest): Customer {
        return httpPut("/api/v1/customers/$id", request, Customer.serializer())
    }

    /** Add an address to a customer. */
    suspend fun createAddress(customerId: String, request: AddressRequest): CustomerAddress {
        val path = "/api/v1/customers/$customerId/addresses"
        // The body is encoded once and reused for every retry.
        val jsonBody = json.encodeToString(AddressRequest.serializer(), request)

        // The breaker is checked once, before the first attempt. Later retries go ahead even if it
        // opens meanwhile.
        if (!cb.isAvailable()) {
            throw LinkitServerException("Circuit breaker is open — service unavailable", 503)
        }

        var lastError: Exception? = null

        // Runs maxRetries + 1 attempts in total. For example, maxRetries = 3 gives attempts 0 to
        // 3, so four requests at most.
        for (attempt in 0..retry.maxRetries) {
            try {
                rate.acquireSuspending()
                try {
                    val httpRequest = Request.Builder()
                        .url("$baseUrl$path")
                        .post(jsonBody.toRequestBody(JSON_MEDIA))
                        .build()

                    val body = executeRequestAsync(httpRequest)
                    // A decode failure is neither a LinkitApiException nor an IOException. It
                    // escapes the loop without a retry and without recording a circuit-breaker
                    // failure.
                    val result = json.decodeFromString(CustomerAddress.serializer(), body)
                    cb.recordSuccess()
                    return result
                } finally {
                    // The permit is returned after every attempt, success or failure. The retry
                    // delay in the catch blocks therefore runs without holding a permit.
                    rate.release()
                }
            } catch (e: LinkitApiException) {
                // Every failed attempt counts against the breaker, even one that is then retried.
                cb.recordFailure()
                lastError = e
                if (retry.shouldRetry(e, attempt)) {
                    kotlinx.coroutines.delay(retry.getDelay(attempt))
                    continue
                }
                throw e
            } catch (e: IOException) {
                cb.recordFailure()
                // Wrapping the error as a 503 server error lets shouldRetry judge connection
                // failures like any other API error.
                val error = LinkitServerException("Connection failed: ${e.message}", statusCode = 503)
                lastError = error
                if (retry.shouldRetry(error, attempt)) {
                    kotlinx.coroutines.delay(retry.getDelay(attempt))
                    continue
                }
                throw error
            }
        }
        // The loop exits here only after each attempt ended in continue, so lastError holds the
        // last attempt's error.
        throw lastError!!
    }

    /** Update a customer address. */
    suspend fun updateAddress(customerId: String, addressId: String, request: AddressRequest): CustomerAddress {
        val path = "/api/v1/customers/$customerId/addresses/$addressId"
        val jsonBody = json.encodeToString(AddressRequest.serializer(), request)

        if (!cb.isAvailable()) {
            throw LinkitServerException("Circuit breaker is open — service unavailable", 503)
        }

        var lastError: Exception? = null

        for (attempt in 0..retry.maxRetries) {
            try {
                rate.acquireSuspending()
                try {
                    val httpRequest = Request.Builder()
                        .url("$baseUrl$path")
                        .put(jsonBody.toRequestBody(JSON_MEDIA))
                        .build()

                    val body = executeRequestAsync(httpRequest)
                    val result = json.decodeFromString(CustomerAddress.serializer(), body)
                    cb.recordSuccess()
                    return result
                } finally {
                    rate.release()
                }
            } catch (e: LinkitApiException) {
                cb.recordFailure()
                lastError = e
                if (retry.shouldRetry(e, attempt)) {
                    kotlinx.coroutines.delay(retry.getDelay(attempt))
                    continue
                }
                throw e
            } catch (e: IOException) {
                cb.recordFailure()
                val error = LinkitServerException("Connection failed: ${e.message}", statusCode = 503)
                lastError = error
                if (retry.shouldRetry(error, attempt)) {
                    kotlinx.coroutines.delay(retry.getDelay(attempt))
                    continue
                }
                throw error
            }
        }
        throw lastError!!
    }

    /** Delete a customer address. */
    suspend fun deleteAddress(customerId: String, addressId: String) {
        httpDelete("/api/v1/customers/$customerId/addresses/$addressId")
    }
}
