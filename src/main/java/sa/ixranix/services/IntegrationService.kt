/*
 * Exposes the integration and app endpoints under /api/v1 as suspend calls. Each call builds a
 * path and hands it to a BaseService helper together with the client, base URL, Json, circuit
 * breaker, retry policy and rate limiter given to the constructor. The JSON-returning methods give
 * raw elements, and the others decode into model types. Each Blocking variant wraps its suspend
 * counterpart in runBlocking.
 */
package sa.ixranix.services

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import okhttp3.OkHttpClient
import sa.ixranix.models.IntegrationExecuteResponse
import sa.ixranix.models.IntegrationSummary
import sa.ixranix.resilience.CircuitBreaker
import sa.ixranix.resilience.RateLimiter
import sa.ixranix.resilience.RetryPolicy

/**
 * Integrations resource with execute, enable, disable.
 */
public class IntegrationService(
    client: OkHttpClient, baseUrl: String, json: Json,
    cb: CircuitBreaker, retry: RetryPolicy, rate: RateLimiter,
) : BaseService(client, baseUrl, json, cb, retry, rate) {

    public suspend fun listApps(): JsonElement = httpGetJson("/api/v1/apps")

    /**
     * Same path as listJson; this one decodes into summaries rather than returning the raw tree.
     */
    public suspend fun list(): List<IntegrationSummary> = httpGet("/api/v1/integrations")
    public suspend fun listJson(): JsonElement = httpGetJson("/api/v1/integrations")

    public suspend fun getConfig(orgId: String, slug: String): JsonElement =
        httpGetJson("/api/v1/integrations/$orgId/$slug/config")

    /**
     * The body is passed through as raw JSON text without checking, and defaults to an empty
     * object.
     */
    public suspend fun execute(orgId: String, slug: String, body: String = "{}"): JsonElement =
        httpPostJson("/api/v1/integrations/$orgId/$slug/execute", body)

    public suspend fun executeBatch(orgId: String, body: String): JsonElement =
        httpPostJson("/api/v1/integrations/$orgId/execute-batch", body)

    /**
     * This overload has no orgId segment, always posts an empty object, and decodes into a typed
     * response.
     */
    public suspend fun execute(slug: String): IntegrationExecuteResponse =
        httpPost("/api/v1/integrations/$slug/execute", "{}")
    public suspend fun getById(slug: String): IntegrationSummary = httpGet("/api/v1/integrations/$slug")
    /**
     * The values are strings, so the body encodes as {"enabled":"true"}, with quoted text rather
     * than a JSON boolean.
     */
    public suspend fun enable(slug: String): Unit =
        httpPatch("/api/v1/integrations/$slug", json.encodeToString(mapOf("enabled" to "true")))
    public suspend fun disable(slug: String): Unit =
        httpPatch("/api/v1/integrations/$slug", json.encodeToString(mapOf("enabled" to "false")))

    // Blocking variants
    public fun listBlocking(): List<IntegrationSummary> = runBlocking { list() }
    /**
     * runBlocking holds the calling thread until the request completes, and any exception from the
     * suspend call propagates.
     */
    public fun getByIdBlocking(slug: String): IntegrationSummary = runBlocking { getById(slug) }
    public fun executeBlocking(slug: String): IntegrationExecuteResponse = runBlocking { execute(slug) }
    public fun enableBlocking(slug: String): Unit = runBlocking { enable(slug) }
    public fun disableBlocking(slug: String): Unit = runBlocking { disable(slug) }
    public fun listAppsBlocking(): JsonElement = runBlocking { listApps() }
    public fun listJsonBlocking(): JsonElement = runBlocking { listJson() }
    public fun getConfigBlocking(orgId: String, slug: String): JsonElement = runBlocking { getConfig(orgId, slug) }
    /**
     * For Java callers this generates a two-argument overload whose body defaults to "{}".
     */
    @JvmOverloads
    public fun executeBlocking(orgId: String, slug: String, body: String = "{}"): JsonElement =
        runBlocking { execute(orgId, slug, body) }
    public fun executeBatchBlocking(orgId: String, body: String): JsonElement = runBlocking { executeBatch(orgId, body) }
}
