/*
 * Wraps the category endpoints under /api/v1/categories. Each suspend method builds a path, plus a
 * JSON body for create and update, and hands it to the inherited BaseService request helpers. The
 * list call turns its arguments into query parameters. Each Blocking method runs its suspend
 * counterpart inside runBlocking, holding the calling thread until the request ends.
 */
package sa.ixranix.services

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

import okhttp3.OkHttpClient

import sa.ixranix.models.Category
import sa.ixranix.models.CategoryListResponse
import sa.ixranix.models.CategoryRequest
import sa.ixranix.resilience.CircuitBreaker
import sa.ixranix.resilience.RateLimiter
import sa.ixranix.resilience.RetryPolicy

/** Manage categories (create, read, update, delete, list). */
class CategoryService(
    client: OkHttpClient,
    baseUrl: String,
    json: Json,
    cb: CircuitBreaker,
    retry: RetryPolicy,
    rate: RateLimiter
) : BaseService(client, baseUrl, json, cb, retry, rate) {

    suspend fun create(request: CategoryRequest): Category {
        // The body is encoded with CategoryRequest's own serializer, so create and update send the
        // same JSON shape.
        return httpPost("/api/v1/categories", json.encodeToString(CategoryRequest.serializer(), request))
    }

    suspend fun getById(id: String): Category {
        return httpGet("/api/v1/categories/$id")
    }

    suspend fun update(id: String, request: CategoryRequest): Category {
        return httpPut("/api/v1/categories/$id", json.encodeToString(CategoryRequest.serializer(), request))
    }

    suspend fun deleteById(id: String) {
        httpDelete("/api/v1/categories/$id")
    }

    /** List categories page by page. Pass parentId to get subcategories. */
    suspend fun list(page: Int = 1, limit: Int = 50, parentId: String? = null, search: String? = null): CategoryListResponse {
        val params = buildMap {
            put("page", page.toString())
            put("limit", limit.toString())
            // Null filters are left out of the map rather than sent empty, so list(2) yields only
            // page=2 and limit=50.
            parentId?.let { put("parent_id", it) }
            search?.let { put("search", it) }
        }
        return httpGet("/api/v1/categories", params)
    }

    fun createBlocking(request: CategoryRequest): Category = runBlocking { create(request) }

    fun getByIdBlocking(id: String): Category = runBlocking { getById(id) }

    fun updateBlocking(id: String, request: CategoryRequest): Category = runBlocking { update(id, request) }

    fun deleteByIdBlocking(id: String) = runBlocking { deleteById(id) }

    /**
     * JvmOverloads lets Java callers omit trailing defaulted arguments, as in listBlocking(1, 20).
     */
    @JvmOverloads
    fun listBlocking(page: Int = 1, limit: Int = 50, parentId: String? = null, search: String? = null): CategoryListResponse = runBlocking { list(page, limit, parentId, search) }
}
