/*
 * Wraps the customer, customer-address and customer-group HTTP endpoints as suspend functions,
 * with a blocking twin for each one at the end. Some methods run the whole call inline: they check
 * the circuit breaker once, take a rate-limiter permit for each attempt, send the request with
 * executeRequestAsync, decode the JSON reply, and report the outcome back to the breaker. Others
 * hand a path, and a body where needed, to the inherited httpGet, httpPut or httpDelete. The
 * breaker, limiter, retry policy, client and Json come from BaseService and are shared by every
 * call on this instance.
 */
package sa.ixranix.services

import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import sa.ixranix.exceptions.LinkitApiException
import sa.ixranix.exceptions.LinkitServerException
import sa.ixranix.exceptions.isTransient
import sa.ixranix.models.AddressRequest
import sa.ixranix.models.Customer
import sa.ixranix.models.CustomerAddress
import sa.ixranix.models.CustomerGroup
import sa.ixranix.models.CustomerGroupListResponse
import sa.ixranix.models.CustomerGroupRequest
import sa.ixranix.models.CustomerListResponse
import sa.ixranix.models.CustomerRequest
import sa.ixranix.models.PaginationParams
import sa.ixranix.resilience.CircuitBreaker
import sa.ixranix.resilience.RateLimiter
import sa.ixranix.resilience.RetryPolicy

/**
 * Customers, their addresses and customer groups.
 *
 * Base paths: /api/v1/customers and /api/v1/customer-groups
 */
class CustomerService(
    client: OkHttpClient,
    baseUrl: String,
    json: Json,
    cb: CircuitBreaker,
    retry: RetryPolicy,
    rate: RateLimiter,
) : BaseService(client, baseUrl, json, cb, retry, rate) {

    /**
     * Only create uses this constant; every other method writes its path out in full.
     */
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
        // The body is encoded before the breaker check, so a request that cannot be serialized
        // fails here without touching the breaker or the limiter.
        val body = json.encodeToString(CustomerRequest.serializer(), request)

        // If the breaker reports itself unavailable, the call fails at once with a 503 and no
        // permit is taken.
        if (!cb.isAvailable()) throw LinkitServerException("Circuit breaker is open — service unavailable", 503)

        return try {
            // The permit is taken before the inner try, so release in the finally below runs only
            // for a permit that was actually acquired.
            rate.acquireSuspending()
            try {
                val httpReq = Request.Builder()
                    .url(baseUrl + path)
                    .post(body.toRequestBody(JSON_MEDIA))
                    .build()
                // create has no retry loop: it makes one attempt, and any failure reaches the
                // caller after it is reported to the breaker.
                val responseBody = executeRequestAsync(httpReq)
                val result = json.decodeFromString(Customer.serializer(), responseBody)
                // Success is recorded only after the reply has been decoded into a Customer.
                cb.recordSuccess()
                result
            } finally {
                // The permit is released before either catch below runs, so retry delays in the
                // other methods never hold a permit.
                rate.release()
            }
        } catch (e: LinkitApiException) {
            // Only API errors that isTransient accepts count as breaker failures; any other API
            // error is rethrown without changing breaker state.
            if (e.isTransient()) cb.recordFailure()
            throw e
        } catch (e: IOException) {
            cb.recordFailure()
            // Connection failures always count against the breaker and are rethrown as a 503
            // server error, with the original message appended.
            throw LinkitServerException("Connection failed: ${e.message}", 503)
        }
    }

    // Looks up a customer by id behind the circuit breaker and rate limiter, retrying
    // API and connection failures as the retry policy allows.
    suspend fun getById(id: String): Customer {
        // The id is placed into the path exactly as given, without changes.
        val path = "/api/v1/customers/$id"
        
        if (!cb.isAvailable()) {
            throw LinkitServerException("Circuit breaker is open \u2014 service unavailable", 503)
        }
        
        var lastError: Throwable? = null
        // The range includes maxRetries, so maxRetries = 3 gives attempts 0, 1, 2 and 3: four
        // tries in total.
        for (attempt in 0..retry.maxRetries) {
            try {
                rate.acquireSuspending()
                try {
                    // getById builds its URL through buildUrl with no query parameters, unlike
                    // create, which joins baseUrl and the path directly.
                    val url = buildUrl(path, emptyMap())
                    val request = Request.Builder().url(url).get().build()
                    val body = executeRequestAsync(request)
                    val result = json.decodeFromString(Customer.serializer(), body)
                    cb.recordSuccess()
                    return result
                } finally {
                    rate.release()
                }
            } catch (e: LinkitApiException) {
                if (e.isTransient()) cb.recordFailure()
                // The retry policy decides from the exception and the zero-based attempt index
                // whether another try follows.
                if (retry.shouldRetry(e, attempt)) {
                    lastError = e
                    // The wait depends on the attempt index. It runs after the permit is released,
                    // and the breaker is not checked again before the next try.
                    delay(retry.getDelay(attempt))
                } else {
                    throw e
                }
            } catch (e: IOException) {
                cb.recordFailure()
                val wrapped = LinkitServerException("Connection failed: ${e.message}", 503)
                if (retry.shouldRetry(wrapped, attempt)) {
                    lastError = wrapped
                    delay(retry.getDelay(attempt))
                } else {
                    throw wrapped
                }
            }
        }
        // This line is reached only when the policy allowed a retry on the final attempt.
        // lastError then holds that attempt's error, so the non-null assertion holds.
        throw lastError!!
    }

    /** Update an existing customer by ID. */
    suspend fun update(id: String, request: CustomerRequest): Customer {
        val path = "/api/v1/customers/$id"
        // The payload is encoded once, with the reified encodeToString, and the same string is
        // sent on every attempt.
        val payload = json.encodeToString(request)
        if (!cb.isAvailable()) {
            throw LinkitServerException("Circuit breaker is open \u2014 service unavailable", 503)
        }
        var lastError: Throwable? = null
        for (attempt in 0..retry.maxRetries) {
            try {
                rate.acquireSuspending()
                // The rate-limit slot is released whether the call succeeds or fails.
                try {
                    val httpRequest = Request.Builder()
                        .url(baseUrl + path)
                        .put(payload.toRequestBody(JSON_MEDIA))
                        .build()
                    val body = executeRequestAsync(httpRequest)
                    val result = json.decodeFromString<Customer>(body)
                    cb.recordSuccess()
                    return result
                } finally {
                    rate.release()
                }
            } catch (e: LinkitApiException) {
                if (e.isTransient()) cb.recordFailure()
                if (!retry.shouldRetry(e, attempt)) {
                    throw e
                }
                // update waits first and records the error after, whereas getById records it
                // first; the error left for the final throw is the same either way.
                delay(retry.getDelay(attempt))
                lastError = e
            } catch (e: IOException) {
                cb.recordFailure()
                val wrapped = LinkitServerException("Connection failed: " + e.message, 503)
                if (!retry.shouldRetry(wrapped, attempt)) {
                    throw wrapped
                }
                delay(retry.getDelay(attempt))
                lastError = wrapped
            }
        }
        throw lastError!!
    }

    /** Delete a customer by ID. */
    suspend fun deleteById(id: String) {
        // deleteById relies entirely on the inherited httpDelete; whatever breaker, limiter or
        // retry handling applies comes from that method.
        httpDelete("/api/v1/customers/$id")
    }

    suspend fun list(
        page: Int = 1,
        limit: Int = 50,
        search: String? = null,
        status: String? = null
    ): CustomerListResponse {
        // Null filters are left out of the map. For example, page=2, limit=50, search="ali",
        // status=null gives page=2, limit=50, search=ali.
        val params = buildMap {
            put("page", page.toString())
            put("limit", limit.toString())
            search?.let { put("search", it) }
            status?.let { put("status", it) }
        }

        val path = "/api/v1/customers"

        if (!cb.isAvailable()) throw LinkitServerException("Circuit breaker is open — service unavailable", 503)
        var lastError: Throwable? = null
        // One initial attempt plus up to maxRetries retries; API and connection errors may be retried.
        for (attempt in 0..retry.maxRetries) {
            try {
                rate.acquireSuspending()
                try {
                    // The URL is rebuilt from the same params map on each attempt.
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
                    rate.release()
                }
            } catch (e: LinkitApiException) {
                if (e.isTransient()) cb.recordFailure()
                // lastError is set before the retry decision, so it is filled even when the error
                // is about to be thrown.
                lastError = e
                if (!retry.shouldRetry(e, attempt)) throw e
                delay(retry.getDelay(attempt))
            } catch (e: IOException) {
                cb.recordFailure()
                val err = LinkitServerException("Connection failed: ${e.message}", 503)
                lastError = err
                if (!retry.shouldRetry(err, attempt)) throw err
                delay(retry.getDelay(attempt))
            }
        }
        throw lastError!!
    }

    /**
     * Lookup a customer by email (async).
     * @param email The customer email address.
     */
    suspend fun lookupByEmail(email: String): Customer {
        // lookupByEmail and lookupByPhone call the same lookup path and differ only in the query
        // key, email or phone.
        val path = "/api/v1/customers/lookup"
        // The map has a single entry, so the lookup sends only the email as a filter.
        val queryParams = mapOf("email" to email)
        if (!cb.isAvailable()) {
            throw LinkitServerException("Circuit breaker is open \u2014 service unavailable", 503)
        }
        var lastError: Throwable? = null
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
                // Every transient failure counts against the breaker, including ones that are
                // retried.
                if (e.isTransient()) cb.recordFailure()
                if (retry.shouldRetry(e, attempt)) {
                    delay(retry.getDelay(attempt))
                    lastError = e
                } else {
                    throw e
                }
            } catch (e: IOException) {
                cb.recordFailure()
                val wrapped = LinkitServerException("Connection failed: " + e.message, 503)
                if (retry.shouldRetry(wrapped, attempt)) {
                    delay(retry.getDelay(attempt))
                    lastError = wrapped
                } else {
                    throw wrapped
                }
            }
        }
        throw lastError!!
    }

    /**
     * Looks up an existing customer by phone number.
     */
    public suspend fun lookupByPhone(phone: String): Customer {
        // The phone number goes into the query map as given; buildUrl turns this map into the URL
        // on each attempt.
        val queryParams = mapOf("phone" to phone)
        if (!cb.isAvailable()) {
            throw LinkitServerException("Circuit breaker is open \u2014 service unavailable", 503)
        }
        var lastError: Throwable? = null
        for (attempt in 0..retry.maxRetries) {
            try {
                rate.acquireSuspending()
                try {
                    // The path is written inline here rather than held in a local.
                    val url = buildUrl("/api/v1/customers/lookup", queryParams)
                    val request = Request.Builder().url(url).get().build()
                    val body = executeRequestAsync(request)
                    val result = json.decodeFromString(Customer.serializer(), body)
                    cb.recordSuccess()
                    return result
                } finally {
                    rate.release()
                }
            } catch (e: LinkitApiException) {
                // Every transient failure counts against the breaker, including ones that are
                // retried.
                if (e.isTransient()) cb.recordFailure()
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
        throw lastError!!
    }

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
        // Every value is turned into a string, so page=2, limit=50, query="x" encodes as
        // {"query":"x","page":"2","limit":"50"}, with the numbers sent as JSON strings.
        val body = json.encodeToString(mapOf("query" to query, "page" to page.toString(), "limit" to limit.toString()))

        if (!cb.isAvailable()) {
            throw LinkitServerException("Circuit breaker is open \u2014 service unavailable", 503)
        }
        // Because retryable is false, both retry branches below always take the throw path, so
        // search fails on its first error.
        val retryable = false
        // With lastAttempt at 0, the loop body runs exactly once.
        val lastAttempt = 0
        var lastError: Throwable? = null
        // Each attempt holds a rate-limiter slot; failures are reported to the circuit breaker
        // and retried only when retryable and the retry policy allows it.
        for (attempt in 0..lastAttempt) {
            // The request is a POST with a JSON body rather than a GET with query parameters, and
            // it goes to baseUrl plus path without buildUrl.
            try {
                rate.acquireSuspending()
                try {
                    val request = Request.Builder()
                        .url(baseUrl + path)
                        .post(body.toRequestBody(JSON_MEDIA))
                        .build()
                    val responseBody = executeRequestAsync(request)
                    val result = json.decodeFromString<CustomerListResponse>(responseBody)
                    cb.recordSuccess()
                    return result
                } finally {
                    rate.release()
                }
            } catch (e: LinkitApiException) {
                if (e.isTransient()) cb.recordFailure()
                if (retryable && retry.shouldRetry(e, attempt)) {
                    delay(retry.getDelay(attempt))
                    lastError = e
                } else {
                    throw e
                }
            } catch (e: IOException) {
                cb.recordFailure()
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

    /**
     * Create a customer address on LinkIT.
     */
    suspend fun createAddress(customerId: String, request: AddressRequest): CustomerAddress {
        // The customer id is inserted into the nested addresses path as given.
        val path = "/api/v1/customers/$customerId/addresses"

        val bodyJson = json.encodeToString(request)

        // This request is sent once and never retried
        val retryable = false
        // As in search, the loop runs once, and with retryable false every error is reported to
        // the breaker and then rethrown.
        val maxAttempt = 0

        if (!cb.isAvailable()) {
            throw LinkitServerException("Circuit breaker is open \u2014 service unavailable", 503)
        }
        var lastError: Throwable? = null
        // This single pass only sets up the shape of a loop; lastError is never assigned on any
        // path that reaches the final throw.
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
                    rate.release()
                }
            } catch (e: LinkitApiException) {
                if (e.isTransient()) cb.recordFailure()
                if (retryable && retry.shouldRetry(e, attempt)) {
                    delay(retry.getDelay(attempt))
                    lastError = e
                } else {
                    throw e
                }
            } catch (e: IOException) {
                cb.recordFailure()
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

    /** List customers with optional pagination. */
    suspend fun list(params: PaginationParams? = null): CustomerListResponse {
        // This overload builds the path itself and leaves the call to httpGet. A null params, or
        // one whose toQueryString is empty, requests the bare collection path with no "?".
        var path = "/api/v1/customers"
        if (params != null) {
            val query = params.toQueryString()
            // For example, a toQueryString result of "page=2" turns the path into
            // /api/v1/customers?page=2.
            if (query.isNotEmpty()) path += "?$query"
        }
        return httpGet(path)
    }

    /** Get a customer by ID. */
    suspend fun get(id: String): Customer {
        // get and getById hit the same path; get goes through the inherited httpGet, while getById
        // runs its own breaker, limiter and retry loop.
        return httpGet("/api/v1/customers/$id")
    }

    /** Update a customer address. */
    suspend fun updateAddress(customerId: String, addressId: String, request: AddressRequest): CustomerAddress {
        val path = "/api/v1/customers/$customerId/addresses/$addressId"
        // The address body is encoded once with the explicit serializer and reused on every
        // attempt.
        val jsonBody = json.encodeToString(AddressRequest.serializer(), request)

        if (!cb.isAvailable()) {
            throw LinkitServerException("Circuit breaker is open — service unavailable", 503)
        }

        // lastError is typed as Exception here rather than Throwable; both errors stored in it are
        // exceptions.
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
                    // The reply is decoded into CustomerAddress, and success is recorded only
                    // after that decode succeeds.
                    val result = json.decodeFromString(CustomerAddress.serializer(), body)
                    cb.recordSuccess()
                    return result
                } finally {
                    rate.release()
                }
            } catch (e: LinkitApiException) {
                if (e.isTransient()) cb.recordFailure()
                lastError = e
                if (retry.shouldRetry(e, attempt)) {
                    delay(retry.getDelay(attempt))
                    // continue skips the throw below and starts the next attempt, which takes a
                    // fresh permit.
                    continue
                }
                throw e
            } catch (e: IOException) {
                cb.recordFailure()
                // Passes statusCode by name; the value, 503, is the same as in the other methods.
                val error = LinkitServerException("Connection failed: ${e.message}", statusCode = 503)
                lastError = error
                if (retry.shouldRetry(error, attempt)) {
                    delay(retry.getDelay(attempt))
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

    // Posts a customer group, guarded by the circuit breaker and the rate limiter.
    suspend fun createGroup(
        request: CustomerGroupRequest,
    ): CustomerGroup {
        // Groups have their own base path, separate from the customers path.
        val path = "/api/v1/customer-groups"
        val body = json.encodeToString(
            CustomerGroupRequest.serializer(), request
        )

        if (!cb.isAvailable()) {
            throw LinkitServerException("Circuit breaker is open \u2014 service unavailable", 503)
        }
        // This call is made once and is not retried.
        val retryable = false
        // The loop runs once; since retryable is false, every failure is reported to the breaker
        // and rethrown to the caller.
        val lastAttempt = 0
        var lastError: Throwable? = null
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
                    cb.recordSuccess()
                    return result
                } finally {
                    rate.release()
                }
            } catch (e: LinkitApiException) {
                if (e.isTransient()) cb.recordFailure()
                if (retryable && retry.shouldRetry(e, attempt)) {
                    delay(retry.getDelay(attempt))
                    lastError = e
                } else {
                    throw e
                }
            } catch (e: IOException) {
                cb.recordFailure()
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

    /** List all customers. */
    suspend fun list(businessId: String, branchId: String? = null, page: Int = 1, perPage: Int = 20): CustomerListResponse {
        // Builds the query by hand. For example, businessId="b1" with the default page and perPage
        // gives /api/v1/customers?business_id=b1&page=1&per_page=20, and the values are not
        // encoded.
        var path = "/api/v1/customers?business_id=$businessId&page=$page&per_page=$perPage"
        // branch_id is appended only when a branch is given; with null, the parameter is left out.
        if (branchId != null) path += "&branch_id=$branchId"
        return httpGet(path)
    }

    /** Delete a customer. */
    suspend fun delete(id: String) {
        httpDelete("/api/v1/customers/$id")
    }

    // ─── Customer Groups ───────────────────────────────────────────

    /** List customer groups for a business. */
    suspend fun listGroups(businessId: String): CustomerGroupListResponse {
        // The business id is added to the query string as given.
        return httpGet("/api/v1/customer-groups?business_id=$businessId")
    }

    /** Get a customer group by ID. */
    suspend fun getGroup(groupId: String): CustomerGroup {
        return httpGet("/api/v1/customer-groups/$groupId")
    }

    /** Update a customer group. */
    suspend fun updateGroup(groupId: String, request: CustomerGroupRequest): CustomerGroup {
        // The group request is encoded with its explicit serializer, and the resulting string is
        // handed to httpPut.
        return httpPut("/api/v1/customer-groups/$groupId", json.encodeToString(CustomerGroupRequest.serializer(), request))
    }

    /** Delete a customer group. */
    suspend fun deleteGroup(groupId: String) {
        httpDelete("/api/v1/customer-groups/$groupId")
    }

    // ─── Blocking ─────────────────────────────────────────────────

    /** Creates a customer, blocking the calling thread until done. */
    fun createBlocking(request: CustomerRequest): Customer = runBlocking { create(request) }

    /**
     * Each blocking method wraps its suspend counterpart in runBlocking, which blocks the calling
     * thread until that call finishes and rethrows any exception it raises.
     */
    fun lookupByPhoneBlocking(
        phone: String
    ): Customer = runBlocking {
        lookupByPhone(phone)
    }

    fun lookupByEmailBlocking(
        email: String
    ): Customer = runBlocking {
        lookupByEmail(email)
    }

    @JvmOverloads
    fun listBlocking(
        page: Int = 1,
        limit: Int = 50,
        search: String? = null,
        status: String? = null
    ): CustomerListResponse = runBlocking {
        list(page, limit, search, status)
    }

    /**
     * For Java callers, the generated overloads allow searchBlocking(query), searchBlocking(query,
     * page) or the full form.
     */
    @JvmOverloads
    fun searchBlocking(
        query: String,
        page: Int = 1,
        limit: Int = 50
    ): CustomerListResponse = runBlocking {
        search(query, page, limit)
    }

    fun getByIdBlocking(
        id: String
    ): Customer = runBlocking {
        getById(id)
    }

    fun updateBlocking(
        id: String,
        request: CustomerRequest
    ): Customer = runBlocking {
        update(id, request)
    }

    /**
     * With no declared return type, this returns whatever runBlocking yields from deleteById,
     * which is Unit.
     */
    fun deleteByIdBlocking(
        id: String
    ) = runBlocking {
        deleteById(id)
    }

    /**
     * createAddress makes one attempt, so this blocking call also fails on the first error.
     */
    fun createAddressBlocking(customerId: String, request: AddressRequest): CustomerAddress {
        return runBlocking { createAddress(customerId, request) }
    }

    fun updateAddressBlocking(customerId: String, addressId: String, request: AddressRequest): CustomerAddress {
        return runBlocking { updateAddress(customerId, addressId, request) }
    }

    /**
     * The block's result is discarded, so this behaves as a Unit-returning method.
     */
    fun deleteAddressBlocking(customerId: String, addressId: String) {
        runBlocking { deleteAddress(customerId, addressId) }
    }

    fun createGroupBlocking(request: CustomerGroupRequest): CustomerGroup {
        return runBlocking { createGroup(request) }
    }

    fun updateGroupBlocking(groupId: String, request: CustomerGroupRequest): CustomerGroup {
        return runBlocking { updateGroup(groupId, request) }
    }

    fun deleteGroupBlocking(groupId: String) {
        runBlocking { deleteGroup(groupId) }
    }

    /**
     * This goes through get, and so through httpGet, not getById.
     */
    fun getBlocking(id: String): Customer = runBlocking { get(id) }

    fun deleteBlocking(id: String) {
        runBlocking { delete(id) }
    }

    /**
     * Same wrapping pattern: runBlocking around listGroups, blocking until the group list arrives.
     */
    fun listGroupsBlocking(businessId: String): CustomerGroupListResponse = runBlocking { listGroups(businessId) }

    /**
     * Blocks until getGroup returns; errors from httpGet reach the caller unchanged.
     */
    fun getGroupBlocking(groupId: String): CustomerGroup = runBlocking { getGroup(groupId) }
}
