package sa.ixranix.services

import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import sa.ixranix.exceptions.LinkitApiException
import sa.ixranix.exceptions.LinkitServerException
import sa.ixranix.exceptions.isTransient
import sa.ixranix.models.GenericEntity
import sa.ixranix.models.GenericListResponse
import sa.ixranix.models.GenericRequest
import sa.ixranix.resilience.CircuitBreaker
import sa.ixranix.resilience.RateLimiter
import sa.ixranix.resilience.RetryPolicy

// =============================================================================
// GenericService — Annotated example of the service pattern
// =============================================================================
//
// The service extends BaseService and uses these properties from it:
//
//   client   — OkHttpClient instance
//   baseUrl  — SDK base URL
//   json     — Json serializer instance
//   cb       — CircuitBreaker
//   retry    — RetryPolicy
//   rate     — RateLimiter
//
// =============================================================================
// BLOCKING vs ASYNC PATTERN
// =============================================================================
//
// Every endpoint gets TWO methods:
//
// 1. ASYNC method — `suspend fun` (the real implementation)
//    - Uses executeRequestAsync() — never blocks
//    - Named after the endpoint: create(), getById(), list()
//
// 2. BLOCKING wrapper — plain `fun`
//    - Calls `runBlocking { asyncMethodName(args) }`
//    - For non-coroutine contexts
//    - Named `${method}Blocking()`: createBlocking(), getByIdBlocking(), listBlocking()
//
// =============================================================================
// PATTERN FOR EACH ENDPOINT TYPE
// =============================================================================
//
// POST → suspend fun create(request): Entity + fun createBlocking(request): Entity
// GET by ID → suspend fun getById(id): Entity + fun getByIdBlocking(id): Entity
// GET list → suspend fun list(page, limit, search): ListResponse + fun listBlocking(): ListResponse
// PUT → suspend fun update(id, request): Entity + fun updateBlocking(id, request): Entity
// DELETE → suspend fun deleteById(id) + fun deleteByIdBlocking(id)
//
// Default/optional params keep the SAME shape in both: `listBlocking(page: Int = 1)`.
// `@JvmOverloads` on the blocking method gives Java the reduced arity forms
// (default argument values are not accessible from Java).
//
// =============================================================================

/**
 * Service for managing Generic resources via the Linkit API.
 *
 * Base path: /api/v1/generics
 *
 * This is a template service demonstrating the full async + blocking pattern.
 */
class GenericService(
    client: OkHttpClient,
    baseUrl: String,
    json: Json,
    cb: CircuitBreaker,
    retry: RetryPolicy,
    rate: RateLimiter
) : BaseService(client, baseUrl, json, cb, retry, rate) {

    // -------------------------------------------------------------------------
    // POST /api/v1/generics — Create a new resource
    // -------------------------------------------------------------------------

    /**
     * Create a new generic resource.
     *
     * @param request The creation payload
     * @return The created GenericEntity
     * @throws LinkitApiException if the API returns an error
     */
    suspend fun create(request: GenericRequest): GenericEntity {
        val path = "/api/v1/generics"
        val url = "$baseUrl$path"

        // Encoded once, before the breaker and rate limiter are touched, so a serialization error
        // costs no permit and no breaker failure.
        val payload = json.encodeToString(GenericRequest.serializer(), request)

        // POST is not retried: a single attempt is made, so a create is never sent twice by this
        // method.
        return callWithPolicy(false, GenericEntity.serializer()) {
            val body: RequestBody = payload.toRequestBody(JSON_MEDIA)
            Request.Builder()
                .url(url)
                .post(body)
                .build()
        }
    }

    /**
     * Create a new generic resource (blocking).
     *
     * Use from non-coroutine contexts (e.g., onCreate, regular methods).
     * This is a blocking wrapper around the suspend method using runBlocking.
     */
    fun createBlocking(request: GenericRequest): GenericEntity =
        runBlocking { create(request) }

    // -------------------------------------------------------------------------
    // GET /api/v1/generics/{id} — Retrieve a resource by ID
    // -------------------------------------------------------------------------

    /**
     * Retrieve a generic resource by ID.
     *
     * @param id The unique identifier
     * @return The GenericEntity
     * @throws LinkitApiException if the API returns an error
     */
    suspend fun getById(id: String): GenericEntity {
        val path = "/api/v1/generics/$id"

        // Reads are retried under the retry policy.
        return callWithPolicy(true, GenericEntity.serializer()) {
            val url = buildUrl(path, emptyMap())
            Request.Builder()
                .url(url)
                .get()
                .build()
        }
    }

    /**
     * Retrieve a generic resource by ID (blocking).
     *
     * Use from non-coroutine contexts (e.g., onCreate, regular methods).
     * This is a blocking wrapper around the suspend method using runBlocking.
     */
    fun getByIdBlocking(id: String): GenericEntity =
        runBlocking { getById(id) }

    // -------------------------------------------------------------------------
    // PUT /api/v1/generics/{id} — Update a resource
    // -------------------------------------------------------------------------

    /**
     * Update an existing generic resource.
     *
     * @param id The unique identifier
     * @param request The update payload
     * @return The updated GenericEntity
     */
    suspend fun update(id: String, request: GenericRequest): GenericEntity {
        val path = "/api/v1/generics/$id"
        val url = "$baseUrl$path"

        val payload = json.encodeToString(GenericRequest.serializer(), request)

        // PUT is retried; the same payload is sent on each attempt.
        return callWithPolicy(true, GenericEntity.serializer()) {
            val body: RequestBody = payload.toRequestBody(JSON_MEDIA)
            Request.Builder()
                .url(url)
                .put(body)
                .build()
        }
    }

    /**
     * Update an existing generic resource (blocking).
     *
     * Use from non-coroutine contexts (e.g., onCreate, regular methods).
     * This is a blocking wrapper around the suspend method using runBlocking.
     */
    fun updateBlocking(id: String, request: GenericRequest): GenericEntity =
        runBlocking { update(id, request) }

    // -------------------------------------------------------------------------
    // DELETE /api/v1/generics/{id} — Delete a resource
    // -------------------------------------------------------------------------

    /**
     * Delete a generic resource.
     *
     * @param id The unique identifier
     */
    suspend fun deleteById(id: String) {
        httpDelete("/api/v1/generics/$id")
    }

    /**
     * Delete a generic resource (blocking).
     *
     * Use from non-coroutine contexts (e.g., onCreate, regular methods).
     * This is a blocking wrapper around the suspend method using runBlocking.
     */
    fun deleteByIdBlocking(id: String) {
        // Blocks the calling thread until the delete completes; failures are rethrown to the
        // caller.
        runBlocking { deleteById(id) }
    }

    // -------------------------------------------------------------------------
    // GET /api/v1/generics — List resources with pagination
    // -------------------------------------------------------------------------

    /**
     * List generic resources with pagination and optional filtering.
     */
    suspend fun list(page: Int = 1, limit: Int = 50, search: String? = null): GenericListResponse {
        val params = mutableMapOf<String, String>()
        // Page and limit are always sent, even at their defaults of 1 and 50.
        params["page"] = page.toString()
        params["limit"] = limit.toString()
        // A null search leaves the parameter out entirely rather than sending an empty value.
        search?.let { params["search"] = it }

        val path = "/api/v1/generics"

        return callWithPolicy(true, GenericListResponse.serializer()) {
            val url = buildUrl(path, params)
            Request.Builder()
                .url(url)
                .get()
                .build()
        }
    }

    /**
     * List generic resources (blocking).
     *
     * Use from non-coroutine contexts (e.g., onCreate, regular methods).
     * This is a blocking wrapper around the suspend method using runBlocking.
     *
     * Use @JvmOverloads to generate overloads with default values:
     * - Kotlin users get the full function with all parameters
     * - Java users get simplified overloads: listBlocking(), listBlocking(page), listBlocking(page, limit)
     */
    @JvmOverloads
    fun listBlocking(page: Int = 1, limit: Int = 50, search: String? = null): GenericListResponse =
        runBlocking { list(page, limit, search) }

    /**
     * Runs a request under the circuit breaker, rate limiter and retry policy.
     * Without [allowRetry] only a single attempt is made.
     */
    private suspend fun <T> callWithPolicy(
        allowRetry: Boolean,
        deserializer: DeserializationStrategy<T>,
        buildRequest: () -> Request
    ): T {
        // Checked once before the loop; retries do not re-check the breaker.
        if (!cb.isAvailable()) {
            throw LinkitServerException("Circuit breaker is open \u2014 service unavailable", 503)
        }
        var lastError: Throwable? = null
        // maxRetries counts extra attempts, so the loop makes maxRetries + 1 calls; with 3 that is
        // 4 attempts, and 1 when retry is off.
        val maxRetries = if (allowRetry) retry.maxRetries else 0
        for (attempt in 0..maxRetries) {
            try {
                // Acquired outside the inner try, so release runs only after a successful acquire.
                rate.acquireSuspending()
                try {
                    // The request is rebuilt on every attempt, so each retry sends a fresh Request
                    // built from the same encoded payload.
                    val body = executeRequestAsync(buildRequest())
                    // A decode failure is neither LinkitApiException nor IOException, so it
                    // escapes without recordFailure or retry, after the permit is released.
                    val result = json.decodeFromString(deserializer, body)
                    // Success is recorded only after the body decodes.
                    cb.recordSuccess()
                    return result
                } finally {
                    // Runs on success, API error, IO error and decode error alike, so no permit is
                    // held across the retry delay.
                    rate.release()
                }
            } catch (e: LinkitApiException) {
                // Every transient failure counts against the breaker, whether or not it is retried.
                if (e.isTransient()) cb.recordFailure()
                if (allowRetry && retry.shouldRetry(e, attempt)) {
                    delay(retry.getDelay(attempt))
                    lastError = e
                } else {
                    throw e
                }
            } catch (e: IOException) {
                cb.recordFailure()
                // IO failures become a 503 LinkitServerException so the retry policy judges them
                // like a server error, and callers see only Linkit exceptions.
                val wrapped = LinkitServerException("Connection failed: " + e.message, 503)
                if (allowRetry && retry.shouldRetry(wrapped, attempt)) {
                    delay(retry.getDelay(attempt))
                    lastError = wrapped
                } else {
                    throw wrapped
                }
            }
        }
        // Reached only when the final attempt also failed with a retryable error, so lastError
        // holds that error; its delay has already been waited out before it is thrown.
        throw lastError!!
    }
}
