package sa.ixranix.services

import java.io.IOException
import java.net.URLEncoder
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import sa.ixranix.exceptions.LinkitApiException
import sa.ixranix.exceptions.LinkitAuthenticationException
import sa.ixranix.exceptions.LinkitAuthorizationException
import sa.ixranix.exceptions.LinkitConflictException
import sa.ixranix.exceptions.LinkitNotFoundException
import sa.ixranix.exceptions.LinkitRateLimitException
import sa.ixranix.exceptions.LinkitServerException
import sa.ixranix.exceptions.isTransient
import sa.ixranix.resilience.CircuitBreaker
import sa.ixranix.resilience.RateLimiter
import sa.ixranix.resilience.RetryPolicy

/**
 * Base class for all service implementations.
 * Provides the core execution pipeline: retry × circuit-breaker × rate-limiter.
 */
public abstract class BaseService(
    @PublishedApi internal val client: OkHttpClient,
    baseUrl: String,
    @PublishedApi internal val json: Json,
    @PublishedApi internal val cb: CircuitBreaker,
    @PublishedApi internal val retry: RetryPolicy,
    @PublishedApi internal val rate: RateLimiter,
) {
    /**
     * Trailing slashes are trimmed so that a path starting with '/' joins with a single slash.
     */
    @PublishedApi
    internal val baseUrl: String = baseUrl.trimEnd('/')

    /**
     * Execute a GET request and deserialize the response.
     * Idempotent so GETs automatically retry on transient failures.
     */
    @PublishedApi
    internal suspend inline fun <reified T> httpGet(path: String, queryParams: Map<String, String> = emptyMap()): T =
        executeWithPolicy(retryable = true) {
            val url = buildUrl(path, queryParams)
            val request = Request.Builder().url(url).get().build()
            val body = executeRequestAsync(request)
            json.decodeFromString<T>(body)
        }

    /**
     * Execute a POST request with a raw JSON string body.
     * Non-idempotent (creates resources), so retries are disabled.
     */
    @PublishedApi
    internal suspend inline fun <reified T> httpPost(path: String, payload: String): T =
        executeWithPolicy(retryable = false) {
            val request = Request.Builder()
                .url(baseUrl + path)
                .post(payload.toRequestBody(JSON_MEDIA))
                .build()
            val body = executeRequestAsync(request)
            json.decodeFromString<T>(body)
        }

    /**
     * Execute a PUT request and deserialize the response.
     * PUT is idempotent, so retries on transient failures are enabled.
     */
    @PublishedApi
    internal suspend inline fun <reified T> httpPut(path: String, payload: String): T =
        executeWithPolicy(retryable = true) {
            val request = Request.Builder()
                .url(baseUrl + path)
                .put(payload.toRequestBody(JSON_MEDIA))
                .build()
            val body = executeRequestAsync(request)
            json.decodeFromString<T>(body)
        }

    /**
     * Execute a PATCH request and deserialize the response.
     */
    @PublishedApi
    internal suspend inline fun <reified T> httpPatch(path: String, payload: String): T =
        executeWithPolicy(retryable = false) {
            val request = Request.Builder()
                .url(baseUrl + path)
                .patch(payload.toRequestBody(JSON_MEDIA))
                .build()
            val body = executeRequestAsync(request)
            json.decodeFromString<T>(body)
        }

    /**
     * Execute a DELETE request.
     * Idempotent (deleting an already-deleted resource is safe), so retries are enabled.
     */
    @PublishedApi
    internal suspend fun httpDelete(path: String) {
        executeWithPolicy(retryable = true) {
            val request = Request.Builder().url(baseUrl + path).delete().build()
            executeRequestAsync(request)
        }
    }

    /**
     * Execute a raw GET request and return the response as a JsonElement.
     * Idempotent so GETs automatically retry on transient failures.
     */
    @PublishedApi
    internal suspend fun httpGetJson(path: String): JsonElement =
        executeWithPolicy(retryable = true) {
            val request = Request.Builder().url(baseUrl + path).get().build()
            val body = executeRequestAsync(request)
            json.parseToJsonElement(body)
        }

    /**
     * Execute a raw POST request and return the response as a JsonElement.
     * Non-idempotent, so retries are disabled.
     */
    @PublishedApi
    internal suspend fun httpPostJson(path: String, payload: String): JsonElement =
        executeWithPolicy(retryable = false) {
            val request = Request.Builder()
                .url(baseUrl + path)
                .post(payload.toRequestBody(JSON_MEDIA))
                .build()
            val body = executeRequestAsync(request)
            json.parseToJsonElement(body)
        }

    /**
     * Execute a raw POST request with the `X-Async: true` header and return
     * the response as a JsonElement.
     *
     * Non-idempotent, so retries are disabled.
     */
    @PublishedApi
    internal suspend fun httpPostJsonAsync(path: String, payload: String): JsonElement =
        executeWithPolicy(retryable = false) {
            val request = Request.Builder()
                .url(baseUrl + path)
                .header("X-Async", "true")
                .post(payload.toRequestBody(JSON_MEDIA))
                .build()
            val body = executeRequestAsync(request)
            json.parseToJsonElement(body)
        }

    /**
     * Execute a raw PUT request and return the response as a JsonElement.
     * PUT is idempotent, so retries on transient failures are enabled.
     */
    @PublishedApi
    internal suspend fun httpPutJson(path: String, payload: String): JsonElement =
        executeWithPolicy(retryable = true) {
            val request = Request.Builder()
                .url(baseUrl + path)
                .put(payload.toRequestBody(JSON_MEDIA))
                .build()
            val body = executeRequestAsync(request)
            json.parseToJsonElement(body)
        }

    /**
     * Execute a raw PATCH request and return the response as a JsonElement.
     */
    @PublishedApi
    internal suspend fun httpPatchJson(path: String, payload: String): JsonElement =
        executeWithPolicy(retryable = false) {
            val request = Request.Builder()
                .url(baseUrl + path)
                .patch(payload.toRequestBody(JSON_MEDIA))
                .build()
            val body = executeRequestAsync(request)
            json.parseToJsonElement(body)
        }

    /**
     * Execute a raw DELETE request and return the response as a JsonElement.
     * Idempotent, so retries are enabled.
     */
    @PublishedApi
    internal suspend fun httpDeleteJson(path: String): JsonElement =
        executeWithPolicy(retryable = true) {
            val request = Request.Builder().url(baseUrl + path).delete().build()
            val body = executeRequestAsync(request)
            // An empty DELETE response would fail JSON parsing, so it is treated as an empty
            // object.
            if (body.isBlank()) json.parseToJsonElement("{}") else json.parseToJsonElement(body)
        }

    /**
     * Execute a conditional GET request and return the raw response body.
     */
    @PublishedApi
    internal suspend fun httpGetConditional(path: String, queryParams: Map<String, String>, headers: Map<String, String>): String? =
        executeWithPolicy(retryable = true) {
            val url = buildUrl(path, queryParams)
            val builder = Request.Builder().url(url).get()
            for ((name, value) in headers) {
                builder.header(name, value)
            }
            val request = builder.build()
            // Returns null when the server answers 304 to the supplied conditional headers.
            executeRequestAsync(request, acceptNotModified = true)
        }



    /**
     * Async request execution; returns the response body, or an empty string if there is none.
     */
    @PublishedApi
    internal suspend fun executeRequestAsync(request: Request): String {
        // Null comes back only for an accepted 304, which this overload never requests, so callers
        // always get a string.
        return executeRequestAsync(request, acceptNotModified = false) ?: ""
    }

    @PublishedApi
    internal suspend fun executeRequestAsync(request: Request, acceptNotModified: Boolean): String? {
        return suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            
            // Handle cancellation of coroutine -> cancel the call
            continuation.invokeOnCancellation {
                call.cancel()
            }
            
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Transport failures surface as a 503 LinkitServerException, which
                    // executeWithPolicy handles in its LinkitApiException branch.
                    continuation.resumeWithException(
                        LinkitServerException("Network error: ${e.message}", 503)
                    )
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        // Logic for 304 Not Modified
                        if (acceptNotModified && it.code == 304) {
                            // Without acceptNotModified, a 304 is not in the 2xx range, so it
                            // falls through and becomes a LinkitApiException with code 304.
                            continuation.resume(null)
                            return
                        }

                        // The body is read before the status check so that mapStatusCode can take
                        // the error message from it; use closes the response on every path,
                        // including the early return.
                        val body = it.body?.string() ?: ""
                        
                        if (!it.isSuccessful) {
                            continuation.resumeWithException(mapStatusCode(it.code, body, it))
                        } else {
                            continuation.resume(body)
                        }
                    }
                }
            })
        }
    }

    /**
     * Synchronous request execution pipeline (internal).
     */
    @PublishedApi
    internal fun executeRequest(request: Request): String {
        // This runs outside executeWithPolicy, so it gets no retry, circuit breaker or rate
        // limiting, and it blocks the calling thread.
        client.newCall(request).execute().use { response ->
            val body = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                throw mapStatusCode(response.code, body, response)
            }
            return body
        }
    }



    /**
     * Runs [block] through the execution pipeline (circuit breaker → rate limiter → call)
     * with retries enabled.
     */
    @PublishedApi
    internal suspend inline fun <T> executeWithResilience(block: () -> T): T = executeWithPolicy(retryable = true) { block() }

    /**
     * Full execution pipeline: circuit breaker → rate limiter → actual call, with retry.
     * @param retryable whether the operation is safe to retry; when false the call is attempted once.
     */
    @PublishedApi
    internal suspend inline fun <T> executeWithPolicy(retryable: Boolean = true, block: suspend () -> T): T {
        if (!cb.isAvailable()) {
            throw LinkitServerException("Circuit breaker is open — service unavailable", 503)
        }

        var lastError: Throwable? = null
        val maxAttempts = if (retryable) retry.maxRetries else 0

        // Runs maxRetries + 1 attempts when retryable and exactly one otherwise; the circuit
        // breaker is checked only once, before the first attempt.
        for (attempt in 0..maxAttempts) {
            try {
                // Rate limiting (suspending version)
                rate.acquireSuspending()
                // The permit is released whether the call succeeds or throws, and only once it has
                // been acquired; if acquiring fails, nothing is released.
                try {
                    // Exceptions other than LinkitApiException and IOException, such as a JSON
                    // decode failure or cancellation, escape the loop without recording success or
                    // failure on the breaker and without retrying.
                    val result = block()
                    cb.recordSuccess()
                    return result
                } finally {
                    rate.release()
                }
            } catch (e: LinkitApiException) {
                if (e.isTransient()) cb.recordFailure()
                if (!retryable || !retry.shouldRetry(e, attempt)) {
                    throw e
                }
                delay(retry.getDelay(attempt))
                lastError = e
            } catch (e: IOException) {
                cb.recordFailure()
                // Wrapping as a 503 server error lets the retry policy judge a connection failure
                // the same way as a server-side one.
                val wrapped = LinkitServerException("Connection failed: ${e.message}", 503)
                if (!retryable || !retry.shouldRetry(wrapped, attempt)) {
                    throw wrapped
                }
                delay(retry.getDelay(attempt))
                lastError = wrapped
            }
        }

        // Reached only after the final permitted attempt also failed and was judged retryable, so
        // lastError is set by then.
        throw lastError!!
    }

    // ── Status Code Mapping ──────────────────────────────────────────────────

    @PublishedApi
    internal fun mapStatusCode(code: Int, body: String, response: Response): LinkitApiException {
        val msg = try {
            // A body that is not a JSON object fails the cast and lands in the catch block, as
            // does a parse failure. A missing or non-primitive message or error field falls back
            // to the whole body.
            val obj = json.parseToJsonElement(body) as JsonObject
            val element = obj["message"] ?: obj["error"]
            (element as? JsonPrimitive)?.content ?: body
        } catch (_: Exception) {
            // An empty error body becomes a message such as "HTTP 502".
            body.ifEmpty { "HTTP $code" }
        }

        return when (code) {
            401 -> LinkitAuthenticationException(msg)
            403 -> LinkitAuthorizationException(msg)
            // The server message is not used for 404.
            404 -> LinkitNotFoundException("Resource")
            409 -> LinkitConflictException(msg)
            429 -> {
                // Retry-After is read as whole seconds and converted to milliseconds, so "12"
                // gives 12000. A missing header or a non-integer value, such as a date, gives the
                // 5000 ms default.
                val retryAfter = response.header("Retry-After")?.toIntOrNull() ?: 5
                LinkitRateLimitException(msg, retryAfter * 1000)
            }
            // A request timeout is grouped with 5xx responses as a server exception.
            408 -> LinkitServerException(msg, code)
            in 500..599 -> LinkitServerException(msg, code)
            else -> LinkitApiException(msg, code)
        }
    }

    // ── URL Helpers ──────────────────────────────────────────────────────────

    @PublishedApi
    internal fun buildUrl(path: String, params: Map<String, String>): String {
        val base = baseUrl + path
        if (params.isEmpty()) return base
        val query = params.entries.joinToString("&") { (k, v) ->
            "${encodeQueryComponent(k)}=${encodeQueryComponent(v)}"
        }
        // A path that already carries a query string is extended with '&'. For example,
        // "/items?x=1" with {a: "b"} becomes "/items?x=1&a=b".
        return if (base.contains('?')) "$base&$query" else "$base?$query"
    }

    /**
     * URLEncoder produces form encoding, so a space becomes '+' and a literal '+' becomes "%2B".
     * Replacing '+' afterwards therefore turns only spaces into "%20": "a b+c" becomes
     * "a%20b%2Bc".
     */
    @PublishedApi
    internal fun encodeQueryComponent(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")

    /**
     * Encodes a path segment for safe URL construction.
     * Uses [encodeQueryComponent], which encodes `+` as `%2B` and spaces as `%20`.
     */
    @PublishedApi
    internal fun encodePathSegment(value: String): String = encodeQueryComponent(value)

    @PublishedApi
    internal companion object {
        /** JSON media type for request bodies. */
        @PublishedApi
        internal val JSON_MEDIA = "application/json".toMediaType()
    }
}
