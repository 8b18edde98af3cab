/*
 * Exposes queue endpoints on top of BaseService's JSON helpers, handing the client, URL,
 * serializer and resilience components straight to it. Each suspend call has a blocking twin for
 * callers outside coroutines.
 */
package sa.ixranix.services

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import okhttp3.OkHttpClient
import sa.ixranix.resilience.CircuitBreaker
import sa.ixranix.resilience.RateLimiter
import sa.ixranix.resilience.RetryPolicy

class QueueService(
    client: OkHttpClient,
    baseUrl: String,
    json: Json,
    cb: CircuitBreaker,
    retry: RetryPolicy,
    rate: RateLimiter
) : BaseService(client, baseUrl, json, cb, retry, rate) {

    suspend fun jobStatus(id: String): JsonElement = httpGetJson("/api/v1/jobs/$id")

    suspend fun metrics(): JsonElement = httpGetJson("/api/v1/queue/metrics")

    /**
     * Unlike the fixed paths above, the target path comes from the caller, and the body defaults
     * to an empty JSON object.
     */
    suspend fun enqueue(path: String, body: String = "{}"): JsonElement =
        httpPostJsonAsync(path, body)

    /**
     * runBlocking holds the calling thread until the suspend call returns or throws.
     */
    fun jobStatusBlocking(id: String): JsonElement = runBlocking { jobStatus(id) }
    fun metricsBlocking(): JsonElement = runBlocking { metrics() }
    fun enqueueBlocking(path: String, body: String = "{}"): JsonElement =
        runBlocking { enqueue(path, body) }
}
