/*
 * Exposes each endpoint of a JSON HTTP API rooted at /api/v1 as one suspend method. Each method
 * builds a relative path and hands it to an inherited httpGetJson, httpPostJson, httpPutJson,
 * httpPatchJson or httpDeleteJson helper, returning that helper's JsonElement unchanged. Path
 * identifiers and query values each pass through encodeQuery before being spliced into the path.
 * Methods with optional filters collect "key=value" entries into a list that withQuery joins onto
 * the path. Request bodies are raw JSON strings passed through as given, defaulting to "{}". The
 * class keeps no state of its own: everything given at construction is forwarded to BaseService
 * and shared by every call.
 */
package sa.ixranix.services

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import okhttp3.OkHttpClient
import sa.ixranix.resilience.CircuitBreaker
import sa.ixranix.resilience.RateLimiter
import sa.ixranix.resilience.RetryPolicy

/**
 * The six constructor parameters are plain parameters, not properties, so they are only forwarded
 * to BaseService. No method in this class reads the client, base URL, Json instance, circuit
 * breaker, retry policy or rate limiter directly; any use of them happens inside the inherited
 * helpers.
 */
class PublicApiService(
    client: OkHttpClient, baseUrl: String, json: Json,
    cb: CircuitBreaker, retry: RetryPolicy, rate: RateLimiter,
) : BaseService(client, baseUrl, json, cb, retry, rate) {

    // GET /api/v1/auth/credentials
    suspend fun getAuthCredentials(): JsonElement = httpGetJson("/api/v1/auth/credentials")

    // POST /api/v1/auth/login
    suspend fun postAuthLogin(body: String = "{}"): JsonElement = httpPostJson("/api/v1/auth/login", body)

    // POST /api/v1/auth/logout
    suspend fun postAuthLogout(body: String = "{}"): JsonElement = httpPostJson("/api/v1/auth/logout", body)

    // POST /api/v1/auth/refresh
    suspend fun postAuthRefresh(body: String = "{}"): JsonElement = httpPostJson("/api/v1/auth/refresh", body)

    // POST /api/v1/auth/resilient/generate
    suspend fun postResilientGenerate(body: String = "{}"): JsonElement = httpPostJson("/api/v1/auth/resilient/generate", body)

    // POST /api/v1/auth/resilient/revoke
    suspend fun postResilientRevoke(body: String = "{}"): JsonElement = httpPostJson("/api/v1/auth/resilient/revoke", body)

    // GET /api/v1/auth/status
    suspend fun getAuthStatus(): JsonElement = httpGetJson("/api/v1/auth/status")

    // GET /api/v1/branches
    suspend fun getV1Branches(page: Long? = null, limit: Long? = null, sort: String? = null, active: Boolean? = null, status: String? = null, search: String? = null, nearLat: Double? = null, nearLon: Double? = null, radiusKm: Double? = null): JsonElement {
        // Each optional filter adds one "key=value" entry only when its argument is non-null.
        // Entries therefore appear in the fixed order of these checks, not the order of the
        // caller's named arguments: passing only search and page still yields
        // "page=...&search=...".
        val qs = mutableListOf<String>()
        // Numeric arguments are turned into text with toString before encoding, so page 3 becomes
        // "page=3". There is no range check here, and zero or negative values are sent as written.
        if (page != null) qs += "page=${encodeQuery(page.toString())}"
        if (limit != null) qs += "limit=${encodeQuery(limit.toString())}"
        if (sort != null) qs += "sort=${encodeQuery(sort)}"
        // A Boolean is sent as "true" or "false", and null omits the key entirely. Null and false
        // therefore produce different requests.
        if (active != null) qs += "active=${encodeQuery(active.toString())}"
        if (status != null) qs += "status=${encodeQuery(status)}"
        if (search != null) qs += "search=${encodeQuery(search)}"
        // Doubles use Kotlin's Double.toString, so 24.5 is sent as "near_lat=24.5" and 46.0 as
        // "near_lat=46.0". Very small or large magnitudes switch to exponent form such as
        // "1.0E-5", and that text is what gets encoded.
        if (nearLat != null) qs += "near_lat=${encodeQuery(nearLat.toString())}"
        // nearLon is checked independently of nearLat and radiusKm. Supplying only one of the
        // three still sends it, because this method does not require the location filters to come
        // together.
        if (nearLon != null) qs += "near_lon=${encodeQuery(nearLon.toString())}"
        // The Kotlin parameter name and the wire key differ (radiusKm versus radius_km). Renaming
        // the parameter leaves the request unchanged, while editing the string literal changes
        // what the server receives.
        if (radiusKm != null) qs += "radius_km=${encodeQuery(radiusKm.toString())}"
        // With no filters given, the list is empty and withQuery returns the bare path with no
        // trailing "?". With page 2 and limit 50 the path becomes
        // "/api/v1/branches?page=2&limit=50".
        return httpGetJson(withQuery("/api/v1/branches", qs))
    }

    // POST /api/v1/branches
    suspend fun postV1Branches(body: String = "{}"): JsonElement = httpPostJson("/api/v1/branches", body)

    // POST /api/v1/branches/bulk
    suspend fun postBranchesBulk(body: String = "{}"): JsonElement = httpPostJson("/api/v1/branches/bulk", body)

    // DELETE /api/v1/branches/{id}
    suspend fun deleteV1Branches(ivId: String): JsonElement = httpDeleteJson("/api/v1/branches/${encodeQuery(ivId)}")

    // GET /api/v1/branches/{id}
    suspend fun getV1Branches2(ivId: String): JsonElement = httpGetJson("/api/v1/branches/${encodeQuery(ivId)}")

    // PUT /api/v1/branches/{id}
    suspend fun putV1Branches(ivId: String, body: String = "{}"): JsonElement = httpPutJson("/api/v1/branches/${encodeQuery(ivId)}", body)

    // PUT /api/v1/branches/{id}/working-hours
    suspend fun putBranchesWorkingHours(ivId: String, body: String = "{}"): JsonElement = httpPutJson("/api/v1/branches/${encodeQuery(ivId)}/working-hours", body)

    // GET /api/v1/brands
    suspend fun getV1Brands(page: Long? = null, limit: Long? = null, search: String? = null, hasProducts: Boolean? = null): JsonElement {
        // This uses the same collect-then-join pattern as the branch listing: each non-null
        // argument contributes one entry, in the order written below.
        val qs = mutableListOf<String>()
        if (page != null) qs += "page=${encodeQuery(page.toString())}"
        if (limit != null) qs += "limit=${encodeQuery(limit.toString())}"
        if (search != null) qs += "search=${encodeQuery(search)}"
        // hasProducts maps to the snake_case key has_products. False is sent as
        // "has_products=false" rather than being dropped, because only null is skipped.
        if (hasProducts != null) qs += "has_products=${encodeQuery(hasProducts.toString())}"
        // With page 1 and a search term given, the two entries are joined with "&" after the path,
        // page first.
        return httpGetJson(withQuery("/api/v1/brands", qs))
    }

    // POST /api/v1/brands
    suspend fun postV1Brands(body: String = "{}"): JsonElement = httpPostJson("/api/v1/brands", body)

    // POST /api/v1/brands/bulk
    suspend fun postBrandsBulk(body: String = "{}"): JsonElement = httpPostJson("/api/v1/brands/bulk", body)

    // DELETE /api/v1/brands/code/{code}
    suspend fun deleteBrandsCode(brandCode: String, force: Boolean? = null): JsonElement {
        // force is a nullable Boolean, so there are three outcomes: null sends no query string,
        // true sends "force=true", and false sends "force=false".
        val qs = mutableListOf<String>()
        if (force != null) qs += "force=${encodeQuery(force.toString())}"
        // The brand code is encoded with the same encodeQuery used for query values and placed as
        // a path segment. The query is appended only after the full path is built, so with force
        // true the result is "/api/v1/brands/code/{encoded code}?force=true".
        return httpDeleteJson(withQuery("/api/v1/brands/code/${encodeQuery(brandCode)}", qs))
    }

    // GET /api/v1/brands/code/{code}
    suspend fun getBrandsCode(brandCode: String): JsonElement = httpGetJson("/api/v1/brands/code/${encodeQuery(brandCode)}")

    // PUT /api/v1/brands/code/{code}
    suspend fun putBrandsCode(brandCode: String, body: String = "{}"): JsonElement = httpPutJson("/api/v1/brands/code/${encodeQuery(brandCode)}", body)

    // PATCH /api/v1/brands/code/{code}/products
    suspend fun patchCodeProducts(brandCode: String, body: String = "{}"): JsonElement = httpPatchJson("/api/v1/brands/code/${encodeQuery(brandCode)}/products", body)

    // GET /api/v1/brands/health
    suspend fun getBrandsHealth(): JsonElement = httpGetJson("/api/v1/brands/health")

    // DELETE /api/v1/brands/{id}
    suspend fun deleteV1Brands(brandCode: String): JsonElement = httpDeleteJson("/api/v1/brands/${encodeQuery(brandCode)}")

    // GET /api/v1/brands/{id}
    suspend fun getV1Brands2(brandCode: String): JsonElement = httpGetJson("/api/v1/brands/${encodeQuery(brandCode)}")

    // PUT /api/v1/brands/{id}
    suspend fun putV1Brands(brandCode: String, body: String = "{}"): JsonElement = httpPutJson("/api/v1/brands/${encodeQuery(brandCode)}", body)

    // GET /api/v1/categories
    suspend fun getV1Categories(page: Long? = null, limit: Long? = null, parent: String? = null, search: String? = null, hasProducts: Boolean? = null, depth: Long? = null): JsonElement {
        // Six optional filters, each appended only when non-null. parent and search are strings
        // passed straight to encodeQuery; the others are converted with toString first.
        val qs = mutableListOf<String>()
        if (page != null) qs += "page=${encodeQuery(page.toString())}"
        if (limit != null) qs += "limit=${encodeQuery(limit.toString())}"
        // parent is sent exactly as given; this method does not check it against anything.
        if (parent != null) qs += "parent=${encodeQuery(parent)}"
        if (search != null) qs += "search=${encodeQuery(search)}"
        if (hasProducts != null) qs += "has_products=${encodeQuery(hasProducts.toString())}"
        // depth is a Long converted to decimal text, so depth 2 becomes "depth=2". No bound is
        // enforced on this side.
        if (depth != null) qs += "depth=${encodeQuery(depth.toString())}"
        // With only parent and depth 2 given, the path becomes "/api/v1/categories?parent=<encoded
        // parent>&depth=2".
        return httpGetJson(withQuery("/api/v1/categories", qs))
    }

    // POST /api/v1/categories
    suspend fun postV1Categories(body: String = "{}"): JsonElement = httpPostJson("/api/v1/categories", body)

    // POST /api/v1/categories/bulk
    suspend fun postCategoriesBulk(body: String = "{}"): JsonElement = httpPostJson("/api/v1/categories/bulk", body)

    // DELETE /api/v1/categories/code/{code}
    suspend fun deleteCategoriesCode(code: String, force: Boolean? = null, cascade: Boolean? = null): JsonElement {
        // force and cascade are independent flags. Each is sent only when non-null, and force
        // always comes before cascade.
        val qs = mutableListOf<String>()
        if (force != null) qs += "force=${encodeQuery(force.toString())}"
        if (cascade != null) qs += "cascade=${encodeQuery(cascade.toString())}"
        // Giving both as true yields "/api/v1/categories/code/{encoded
        // code}?force=true&cascade=true". Giving neither sends the bare code path.
        return httpDeleteJson(withQuery("/api/v1/categories/code/${encodeQuery(code)}", qs))
    }

    // GET /api/v1/categories/code/{code}
    suspend fun getCategoriesCode(code: String): JsonElement = httpGetJson("/api/v1/categories/code/${encodeQuery(code)}")

    // PUT /api/v1/categories/code/{code}
    suspend fun putCategoriesCode(code: String, body: String = "{}"): JsonElement = httpPutJson("/api/v1/categories/code/${encodeQuery(code)}", body)

    // PATCH /api/v1/categories/code/{code}/move
    suspend fun patchCodeMove(code: String, body: String = "{}"): JsonElement = httpPatchJson("/api/v1/categories/code/${encodeQuery(code)}/move", body)

    // PATCH /api/v1/categories/code/{code}/products
    suspend fun patchCodeProducts2(code: String, body: String = "{}"): JsonElement = httpPatchJson("/api/v1/categories/code/${encodeQuery(code)}/products", body)

    // GET /api/v1/categories/health
    suspend fun getCategoriesHealth(): JsonElement = httpGetJson("/api/v1/categories/health")

    // GET /api/v1/categories/tree
    suspend fun getCategoriesTree(root: String? = null, maxDepth: Long? = null): JsonElement {
        // root and maxDepth are both optional. With neither, the request goes to
        // "/api/v1/categories/tree" with no query string.
        val qs = mutableListOf<String>()
        if (root != null) qs += "root=${encodeQuery(root)}"
        // maxDepth is sent under the key max_depth, so maxDepth 3 becomes "max_depth=3".
        if (maxDepth != null) qs += "max_depth=${encodeQuery(maxDepth.toString())}"
        return httpGetJson(withQuery("/api/v1/categories/tree", qs))
    }

    // DELETE /api/v1/categories/{id}
    suspend fun deleteV1Categories(code: String): JsonElement = httpDeleteJson("/api/v1/categories/${encodeQuery(code)}")

    // GET /api/v1/categories/{id}
    suspend fun getV1Categories2(code: String): JsonElement = httpGetJson("/api/v1/categories/${encodeQuery(code)}")

    // PUT /api/v1/categories/{id}
    suspend fun putV1Categories(code: String, body: String = "{}"): JsonElement = httpPutJson("/api/v1/categories/${encodeQuery(code)}", body)

    // GET /api/v1/customer-groups
    suspend fun getV1CustomerGroups(page: Long? = null, limit: Long? = null): JsonElement {
        // Only paging is offered here. Both values are optional and are sent as decimal text.
        val qs = mutableListOf<String>()
        if (page != null) qs += "page=${encodeQuery(page.toString())}"
        if (limit != null) qs += "limit=${encodeQuery(limit.toString())}"
        // Page 1 with no limit yields "/api/v1/customer-groups?page=1".
        return httpGetJson(withQuery("/api/v1/customer-groups", qs))
    }

    // POST /api/v1/customer-groups
    suspend fun postV1CustomerGroups(body: String = "{}"): JsonElement = httpPostJson("/api/v1/customer-groups", body)

    // DELETE /api/v1/customer-groups/{id}
    suspend fun deleteV1CustomerGroups(id: String): JsonElement = httpDeleteJson("/api/v1/customer-groups/${encodeQuery(id)}")

    // PUT /api/v1/customer-groups/{id}
    suspend fun putV1CustomerGroups(id: String, body: String = "{}"): JsonElement = httpPutJson("/api/v1/customer-groups/${encodeQuery(id)}", body)

    // GET /api/v1/customers
    suspend fun getV1Customers(page: Long? = null, limit: Long? = null, status: String? = null, type: String? = null, search: String? = null): JsonElement {
        // Five optional filters. status and type are free strings passed through encodeQuery with
        // no check against a fixed set of values.
        val qs = mutableListOf<String>()
        if (page != null) qs += "page=${encodeQuery(page.toString())}"
        if (limit != null) qs += "limit=${encodeQuery(limit.toString())}"
        if (status != null) qs += "status=${encodeQuery(status)}"
        if (type != null) qs += "type=${encodeQuery(type)}"
        // When present, search is always the last entry, after any status or type entries.
        if (search != null) qs += "search=${encodeQuery(search)}"
        return httpGetJson(withQuery("/api/v1/customers", qs))
    }

    // POST /api/v1/customers
    suspend fun postV1Customers(body: String = "{}"): JsonElement = httpPostJson("/api/v1/customers", body)

    // POST /api/v1/customers/bulk
    suspend fun postCustomersBulk(body: String = "{}"): JsonElement = httpPostJson("/api/v1/customers/bulk", body)

    // GET /api/v1/customers/lookup
    suspend fun getCustomersLookup(email: String? = null, phone: String? = null): JsonElement {
        // email and phone are optional and independent. The method sends whichever are non-null,
        // both if both are given, and the bare lookup path if neither is.
        val qs = mutableListOf<String>()
        if (email != null) qs += "email=${encodeQuery(email)}"
        if (phone != null) qs += "phone=${encodeQuery(phone)}"
        // With only phone given, the query holds the single entry "phone=<encoded phone>".
        return httpGetJson(withQuery("/api/v1/customers/lookup", qs))
    }

    // POST /api/v1/customers/search
    suspend fun postCustomersSearch(body: String = "{}"): JsonElement = httpPostJson("/api/v1/customers/search", body)

    // GET /api/v1/customers/{id}/addresses
    suspend fun getCustomersAddresses(customerId: String): JsonElement = httpGetJson("/api/v1/customers/${encodeQuery(customerId)}/addresses")

    // POST /api/v1/customers/{id}/addresses
    suspend fun postCustomersAddresses(customerId: String, body: String = "{}"): JsonElement = httpPostJson("/api/v1/customers/${encodeQuery(customerId)}/addresses", body)

    // DELETE /api/v1/customers/{id}/addresses/{addressId}
    suspend fun deleteCustomersAddresses(customerId: String, addressId: String): JsonElement = httpDeleteJson("/api/v1/customers/${encodeQuery(customerId)}/addresses/${encodeQuery(addressId)}")

    // PUT /api/v1/customers/{id}/addresses/{addressId}
    suspend fun putCustomersAddresses(customerId: String, addressId: String, body: String = "{}"): JsonElement = httpPutJson("/api/v1/customers/${encodeQuery(customerId)}/addresses/${encodeQuery(addressId)}", body)

    // DELETE /api/v1/customers/{id}
    suspend fun deleteV1Customers(id: String): JsonElement = httpDeleteJson("/api/v1/customers/${encodeQuery(id)}")

    // GET /api/v1/customers/{id}
    suspend fun getV1Customers2(id: String): JsonElement = httpGetJson("/api/v1/customers/${encodeQuery(id)}")

    // PUT /api/v1/customers/{id}
    suspend fun putV1Customers(id: String, body: String = "{}"): JsonElement = httpPutJson("/api/v1/customers/${encodeQuery(id)}", body)

    // GET /api/v1/generics
    suspend fun getV1Generics(page: Long? = null, limit: Long? = null, search: String? = null, hasProducts: Boolean? = null): JsonElement {
        // Same four filters as the brand listing, applied to the generics path in the same order.
        val qs = mutableListOf<String>()
        if (page != null) qs += "page=${encodeQuery(page.toString())}"
        if (limit != null) qs += "limit=${encodeQuery(limit.toString())}"
        if (search != null) qs += "search=${encodeQuery(search)}"
        // hasProducts follows the same rule as elsewhere: null omits the key, and false sends
        // "has_products=false".
        if (hasProducts != null) qs += "has_products=${encodeQuery(hasProducts.toString())}"
        return httpGetJson(withQuery("/api/v1/generics", qs))
    }

    // POST /api/v1/generics
    suspend fun postV1Generics(body: String = "{}"): JsonElement = httpPostJson("/api/v1/generics", body)

    // POST /api/v1/generics/bulk
    suspend fun postGenericsBulk(body: String = "{}"): JsonElement = httpPostJson("/api/v1/generics/bulk", body)

    // DELETE /api/v1/generics/code/{code}
    suspend fun deleteGenericsCode(genericCode: String, force: Boolean? = null): JsonElement {
        // force follows the same three-way rule: null leaves it out, and true or false is sent as
        // text.
        val qs = mutableListOf<String>()
        if (force != null) qs += "force=${encodeQuery(force.toString())}"
        // The generic code becomes an encoded path segment before withQuery appends any force
        // entry.
        return httpDeleteJson(withQuery("/api/v1/generics/code/${encodeQuery(genericCode)}", qs))
    }

    // GET /api/v1/generics/code/{code}
    suspend fun getGenericsCode(genericCode: String): JsonElement = httpGetJson("/api/v1/generics/code/${encodeQuery(genericCode)}")

    // PUT /api/v1/generics/code/{code}
    suspend fun putGenericsCode(genericCode: String, body: String = "{}"): JsonElement = httpPutJson("/api/v1/generics/code/${encodeQuery(genericCode)}", body)

    // GET /api/v1/generics/health
    suspend fun getGenericsHealth(): JsonElement = httpGetJson("/api/v1/generics/health")

    // POST /api/v1/generics/search
    suspend fun postGenericsSearch(body: String = "{}"): JsonElement = httpPostJson("/api/v1/generics/search", body)

    // DELETE /api/v1/generics/{id}
    suspend fun deleteV1Generics(genericCode: String): JsonElement = httpDeleteJson("/api/v1/generics/${encodeQuery(genericCode)}")

    // GET /api/v1/generics/{id}
    suspend fun getV1Generics2(genericCode: String): JsonElement = httpGetJson("/api/v1/generics/${encodeQuery(genericCode)}")

    // PUT /api/v1/generics/{id}
    suspend fun putV1Generics(genericCode: String, body: String = "{}"): JsonElement = httpPutJson("/api/v1/generics/${encodeQuery(genericCode)}", body)

    // GET /api/v1/health
    suspend fun getV1Health(): JsonElement = httpGetJson("/api/v1/health")

    // GET /api/v1/health/system
    suspend fun getHealthSystem(): JsonElement = httpGetJson("/api/v1/health/system")

    // GET /api/v1/jobs/{id}
    suspend fun getV1Jobs(id: String): JsonElement = httpGetJson("/api/v1/jobs/${encodeQuery(id)}")

    // GET /api/v1/offers
    suspend fun getV1Offers(page: Long? = null, limit: Long? = null, sort: String? = null, status: String? = null, offerType: String? = null, targetScope: String? = null, organizationAppId: String? = null, targetIvId: String? = null, targetBarcode: String? = null, isActive: Boolean? = null, synced: Boolean? = null, search: String? = null, lifecycle: String? = null): JsonElement {
        // Thirteen optional filters, any subset of which may be given. Each non-null one adds one
        // entry in the order below, with camelCase parameter names mapped to snake_case keys.
        val qs = mutableListOf<String>()
        if (page != null) qs += "page=${encodeQuery(page.toString())}"
        if (limit != null) qs += "limit=${encodeQuery(limit.toString())}"
        if (sort != null) qs += "sort=${encodeQuery(sort)}"
        if (status != null) qs += "status=${encodeQuery(status)}"
        if (offerType != null) qs += "offer_type=${encodeQuery(offerType)}"
        if (targetScope != null) qs += "target_scope=${encodeQuery(targetScope)}"
        // organizationAppId goes out as organization_app_id; the value is encoded but otherwise
        // unchanged.
        if (organizationAppId != null) qs += "organization_app_id=${encodeQuery(organizationAppId)}"
        if (targetIvId != null) qs += "target_iv_id=${encodeQuery(targetIvId)}"
        if (targetBarcode != null) qs += "target_barcode=${encodeQuery(targetBarcode)}"
        // isActive and synced are Booleans sent as "true" or "false", and null leaves each out.
        if (isActive != null) qs += "is_active=${encodeQuery(isActive.toString())}"
        if (synced != null) qs += "synced=${encodeQuery(synced.toString())}"
        if (search != null) qs += "search=${encodeQuery(search)}"
        if (lifecycle != null) qs += "lifecycle=${encodeQuery(lifecycle)}"
        // With only status and isActive false given, the path becomes
        // "/api/v1/offers?status=<encoded status>&is_active=false".
        return httpGetJson(withQuery("/api/v1/offers", qs))
    }

    // POST /api/v1/offers
    suspend fun postV1Offers(body: String = "{}"): JsonElement = httpPostJson("/api/v1/offers", body)

    // POST /api/v1/offers/bulk
    suspend fun postOffersBulk(body: String = "{}"): JsonElement = httpPostJson("/api/v1/offers/bulk", body)

    // POST /api/v1/offers/bulk-delete
    suspend fun postOffersBulkDelete(body: String = "{}"): JsonElement = httpPostJson("/api/v1/offers/bulk-delete", body)

    // DELETE /api/v1/offers/{id}
    suspend fun deleteV1Offers(id: String): JsonElement = httpDeleteJson("/api/v1/offers/${encodeQuery(id)}")

    // GET /api/v1/offers/{id}
    suspend fun getV1Offers2(id: String): JsonElement = httpGetJson("/api/v1/offers/${encodeQuery(id)}")

    // PUT /api/v1/offers/{id}
    suspend fun putV1Offers(id: String, body: String = "{}", expectedUpdated: String? = null): JsonElement {
        // expectedUpdated travels as a query parameter, not inside the JSON body, and the body is
        // sent exactly as passed. Because body comes before expectedUpdated in the signature, a
        // caller who wants only expectedUpdated must name it or pass a body too.
        val qs = mutableListOf<String>()
        if (expectedUpdated != null) qs += "expected_updated=${encodeQuery(expectedUpdated)}"
        // The query is attached to the path first, then the combined path and the body go to
        // httpPutJson. With expectedUpdated null, the path carries no "?".
        return httpPutJson(withQuery("/api/v1/offers/${encodeQuery(id)}", qs), body)
    }

    // POST /api/v1/offers/{id}/clone
    suspend fun postOffersClone(id: String, body: String = "{}"): JsonElement = httpPostJson("/api/v1/offers/${encodeQuery(id)}/clone", body)

    // PATCH /api/v1/offers/{id}/status
    suspend fun patchOffersStatus(id: String, body: String = "{}", expectedUpdated: String? = null): JsonElement {
        // Same rule as the offer update: expectedUpdated is a query entry added only when
        // non-null, and the body passes through untouched.
        val qs = mutableListOf<String>()
        if (expectedUpdated != null) qs += "expected_updated=${encodeQuery(expectedUpdated)}"
        // The encoded offer id, the optional query and the body are independent. The method sends
        // whatever body it receives, "{}" by default.
        return httpPatchJson(withQuery("/api/v1/offers/${encodeQuery(id)}/status", qs), body)
    }

    // GET /api/v1/orders
    suspend fun getV1Orders(page: Long? = null, limit: Long? = null, status: String? = null, paymentStatus: String? = null, fulfillmentStatus: String? = null, source: String? = null, customerEmail: String? = null, from: String? = null, to: String? = null, search: String? = null, sort: String? = null, minAmount: Double? = null, maxAmount: Double? = null, currency: String? = null, format: String? = null, include: String? = null): JsonElement {
        // Sixteen optional filters, each added only when non-null and always in the order below,
        // so a caller can combine any of them.
        val qs = mutableListOf<String>()
        if (page != null) qs += "page=${encodeQuery(page.toString())}"
        if (limit != null) qs += "limit=${encodeQuery(limit.toString())}"
        if (status != null) qs += "status=${encodeQuery(status)}"
        if (paymentStatus != null) qs += "payment_status=${encodeQuery(paymentStatus)}"
        if (fulfillmentStatus != null) qs += "fulfillment_status=${encodeQuery(fulfillmentStatus)}"
        if (source != null) qs += "source=${encodeQuery(source)}"
        // customerEmail is sent under the key customer_email and encoded like any other value.
        if (customerEmail != null) qs += "customer_email=${encodeQuery(customerEmail)}"
        // from and to are strings passed as given. No date format, and no ordering between the
        // two, is checked here.
        if (from != null) qs += "from=${encodeQuery(from)}"
        if (to != null) qs += "to=${encodeQuery(to)}"
        if (search != null) qs += "search=${encodeQuery(search)}"
        if (sort != null) qs += "sort=${encodeQuery(sort)}"
        // minAmount and maxAmount are Doubles, so 100.0 goes out as "min_amount=100.0". This
        // method does not require minAmount to be at most maxAmount.
        if (minAmount != null) qs += "min_amount=${encodeQuery(minAmount.toString())}"
        if (maxAmount != null) qs += "max_amount=${encodeQuery(maxAmount.toString())}"
        if (currency != null) qs += "currency=${encodeQuery(currency)}"
        // format and include use the same keys that getV1Orders2 sends for a single order.
        if (format != null) qs += "format=${encodeQuery(format)}"
        if (include != null) qs += "include=${encodeQuery(include)}"
        // With status and currency given, the result is "/api/v1/orders?status=<encoded
        // status>&currency=<encoded currency>".
        return httpGetJson(withQuery("/api/v1/orders", qs))
    }

    // POST /api/v1/orders
    suspend fun postV1Orders(body: String = "{}"): JsonElement = httpPostJson("/api/v1/orders", body)

    // GET /api/v1/orders-dashboard
    suspend fun getV1OrdersDashboard(): JsonElement = httpGetJson("/api/v1/orders-dashboard")

    // GET /api/v1/orders-dashboard/export
    suspend fun getOrdersDashboardExport(): JsonElement = httpGetJson("/api/v1/orders-dashboard/export")

    // GET /api/v1/orders/analytics/summary
    suspend fun getAnalyticsSummary(from: String? = null, to: String? = null, groupBy: String? = null): JsonElement {
        // from, to and groupBy are optional strings forwarded as given; groupBy goes out as
        // group_by.
        val qs = mutableListOf<String>()
        if (from != null) qs += "from=${encodeQuery(from)}"
        if (to != null) qs += "to=${encodeQuery(to)}"
        if (groupBy != null) qs += "group_by=${encodeQuery(groupBy)}"
        // Calling with no arguments yields the bare summary path.
        return httpGetJson(withQuery("/api/v1/orders/analytics/summary", qs))
    }

    // DELETE /api/v1/orders/bulk
    suspend fun deleteOrdersBulk(): JsonElement = httpDeleteJson("/api/v1/orders/bulk")

    // POST /api/v1/orders/bulk
    suspend fun postOrdersBulk(body: String = "{}"): JsonElement = httpPostJson("/api/v1/orders/bulk", body)

    // PATCH /api/v1/orders/bulk/status
    suspend fun patchBulkStatus(body: String = "{}"): JsonElement = httpPatchJson("/api/v1/orders/bulk/status", body)

    // GET /api/v1/orders/changes
    suspend fun getOrdersChanges(cursor: String? = null, since: String? = null, limit: Long? = null, include: String? = null, wait: Long? = null): JsonElement {
        // cursor and since are both optional and not exclusive: the method sends both if both are
        // non-null, with cursor first.
        val qs = mutableListOf<String>()
        if (cursor != null) qs += "cursor=${encodeQuery(cursor)}"
        if (since != null) qs += "since=${encodeQuery(since)}"
        if (limit != null) qs += "limit=${encodeQuery(limit.toString())}"
        if (include != null) qs += "include=${encodeQuery(include)}"
        // wait is a Long sent as decimal text, so wait 30 becomes "wait=30". This method places no
        // cap on it.
        if (wait != null) qs += "wait=${encodeQuery(wait.toString())}"
        // Up to five entries are joined with "&" in the order above, and only the non-null ones
        // appear.
        return httpGetJson(withQuery("/api/v1/orders/changes", qs))
    }

    // GET /api/v1/orders/export
    suspend fun getOrdersExport(days: Long? = null): JsonElement {
        // days is the only option. Null sends the bare export path, and days 7 gives
        // "/api/v1/orders/export?days=7".
        val qs = mutableListOf<String>()
        if (days != null) qs += "days=${encodeQuery(days.toString())}"
        return httpGetJson(withQuery("/api/v1/orders/export", qs))
    }

    // GET /api/v1/orders/export/detailed
    suspend fun getExportDetailed(): JsonElement = httpGetJson("/api/v1/orders/export/detailed")

    // GET /api/v1/orders/export/summary
    suspend fun getExportSummary(): JsonElement = httpGetJson("/api/v1/orders/export/summary")

    // DELETE /api/v1/orders/{id}
    suspend fun deleteV1Orders(id: String): JsonElement = httpDeleteJson("/api/v1/orders/${encodeQuery(id)}")

    // GET /api/v1/orders/{id}
    suspend fun getV1Orders2(id: String, format: String? = null, include: String? = null): JsonElement {
        // format and include are optional and sent only when non-null. They are appended after the
        // encoded order id has been placed in the path.
        val qs = mutableListOf<String>()
        if (format != null) qs += "format=${encodeQuery(format)}"
        if (include != null) qs += "include=${encodeQuery(include)}"
        // With neither option, the request is for "/api/v1/orders/{encoded id}" alone.
        return httpGetJson(withQuery("/api/v1/orders/${encodeQuery(id)}", qs))
    }

    // PUT /api/v1/orders/{id}
    suspend fun putV1Orders(id: String, body: String = "{}"): JsonElement = httpPutJson("/api/v1/orders/${encodeQuery(id)}", body)

    // PATCH /api/v1/orders/{id}/logistics
    suspend fun patchOrdersLogistics(id: String, body: String = "{}"): JsonElement = httpPatchJson("/api/v1/orders/${encodeQuery(id)}/logistics", body)

    // GET /api/v1/orders/{id}/shipments
    suspend fun getOrdersShipments(id: String): JsonElement = httpGetJson("/api/v1/orders/${encodeQuery(id)}/shipments")

    // POST /api/v1/orders/{id}/shipments
    suspend fun postOrdersShipments(id: String, body: String = "{}"): JsonElement = httpPostJson("/api/v1/orders/${encodeQuery(id)}/shipments", body)

    // POST /api/v1/orders/{id}/shipments/{shipmentId}/cancel
    suspend fun postShipmentsCancel(id: String, shipmentId: String, body: String = "{}"): JsonElement = httpPostJson("/api/v1/orders/${encodeQuery(id)}/shipments/${encodeQuery(shipmentId)}/cancel", body)

    // POST /api/v1/orders/{id}/shipments/{shipmentId}/confirm-absent
    suspend fun postShipmentsConfirmAbsent(id: String, shipmentId: String, body: String = "{}"): JsonElement = httpPostJson("/api/v1/orders/${encodeQuery(id)}/shipments/${encodeQuery(shipmentId)}/confirm-absent", body)

    // POST /api/v1/orders/{id}/shipments/{shipmentId}/documents
    suspend fun postShipmentsDocuments(id: String, shipmentId: String, body: String = "{}"): JsonElement = httpPostJson("/api/v1/orders/${encodeQuery(id)}/shipments/${encodeQuery(shipmentId)}/documents", body)

    // POST /api/v1/orders/{id}/shipments/{shipmentId}/refresh
    suspend fun postShipmentsRefresh(id: String, shipmentId: String, body: String = "{}"): JsonElement = httpPostJson("/api/v1/orders/${encodeQuery(id)}/shipments/${encodeQuery(shipmentId)}/refresh", body)

    // GET /api/v1/orders/{id}/shipping-apps
    suspend fun getOrdersShippingApps(id: String): JsonElement = httpGetJson("/api/v1/orders/${encodeQuery(id)}/shipping-apps")

    // POST /api/v1/orders/{id}/shipping-rates
    suspend fun postOrdersShippingRates(id: String, body: String = "{}"): JsonElement = httpPostJson("/api/v1/orders/${encodeQuery(id)}/shipping-rates", body)

    // PATCH /api/v1/orders/{id}/status
    suspend fun patchOrdersStatus(id: String, body: String = "{}"): JsonElement = httpPatchJson("/api/v1/orders/${encodeQuery(id)}/status", body)

    // POST /api/v1/payments/orders
    suspend fun postPaymentsOrders(body: String = "{}"): JsonElement = httpPostJson("/api/v1/payments/orders", body)

    // GET /api/v1/payments/orders/{orderId}
    suspend fun getPaymentsOrders(id: String): JsonElement = httpGetJson("/api/v1/payments/orders/${encodeQuery(id)}")

    // POST /api/v1/payments/orders/{orderId}/confirm
    suspend fun postOrdersConfirm(id: String, body: String = "{}"): JsonElement = httpPostJson("/api/v1/payments/orders/${encodeQuery(id)}/confirm", body)

    // GET /api/v1/payments/status
    suspend fun getPaymentsStatus(): JsonElement = httpGetJson("/api/v1/payments/status")

    // GET /api/v1/ping
    suspend fun getV1Ping(): JsonElement = httpGetJson("/api/v1/ping")

    // GET /api/v1/products
    suspend fun getV1Products(page: Long? = null, limit: Long? = null, enabled: Boolean? = null, categoryId: String? = null, brandId: String? = null, search: String? = null, isFastMoving: Boolean? = null, isRefrigerated: Boolean? = null, isQuickCommerce: Boolean? = null, hasStock: Boolean? = null): JsonElement {
        // Ten optional filters: page and limit as Longs, categoryId, brandId and search as
        // strings, and five Boolean flags. Each is added only when non-null.
        val qs = mutableListOf<String>()
        if (page != null) qs += "page=${encodeQuery(page.toString())}"
        if (limit != null) qs += "limit=${encodeQuery(limit.toString())}"
        if (enabled != null) qs += "enabled=${encodeQuery(enabled.toString())}"
        // categoryId and brandId are encoded strings sent as category_id and brand_id.
        if (categoryId != null) qs += "category_id=${encodeQuery(categoryId)}"
        if (brandId != null) qs += "brand_id=${encodeQuery(brandId)}"
        if (search != null) qs += "search=${encodeQuery(search)}"
        // Each Boolean flag has its own snake_case key and is sent only when non-null, so a false
        // flag is sent explicitly rather than omitted.
        if (isFastMoving != null) qs += "is_fast_moving=${encodeQuery(isFastMoving.toString())}"
        if (isRefrigerated != null) qs += "is_refrigerated=${encodeQuery(isRefrigerated.toString())}"
        if (isQuickCommerce != null) qs += "is_quick_commerce=${encodeQuery(isQuickCommerce.toString())}"
        if (hasStock != null) qs += "has_stock=${encodeQuery(hasStock.toString())}"
        // With hasStock true and page 1, the path is "/api/v1/products?page=1&has_stock=true",
        // page first because of the check order.
        return httpGetJson(withQuery("/api/v1/products", qs))
    }

    // POST /api/v1/products
    suspend fun postV1Products(body: String = "{}"): JsonElement = httpPostJson("/api/v1/products", body)

    // POST /api/v1/products/bulk
    suspend fun postProductsBulk(body: String = "{}"): JsonElement = httpPostJson("/api/v1/products/bulk", body)

    // GET /api/v1/products/export
    suspend fun getProductsExport(): JsonElement = httpGetJson("/api/v1/products/export")

    // GET /api/v1/products/health
    suspend fun getProductsHealth(): JsonElement = httpGetJson("/api/v1/products/health")

    // DELETE /api/v1/products/iv/{ivId}
    suspend fun deleteProductsIv(ivId: String): JsonElement = httpDeleteJson("/api/v1/products/iv/${encodeQuery(ivId)}")

    // GET /api/v1/products/iv/{ivId}
    suspend fun getProductsIv(ivId: String): JsonElement = httpGetJson("/api/v1/products/iv/${encodeQuery(ivId)}")

    // PUT /api/v1/products/iv/{ivId}
    suspend fun putProductsIv(ivId: String, body: String = "{}"): JsonElement = httpPutJson("/api/v1/products/iv/${encodeQuery(ivId)}", body)

    // POST /api/v1/products/{id}/ai-description/draft
    suspend fun postAiDescriptionDraft(id: String, body: String = "{}"): JsonElement = httpPostJson("/api/v1/products/${encodeQuery(id)}/ai-description/draft", body)

    // PUT /api/v1/products/{id}/ai-description/draft
    suspend fun putAiDescriptionDraft(id: String, body: String = "{}"): JsonElement = httpPutJson("/api/v1/products/${encodeQuery(id)}/ai-description/draft", body)

    // POST /api/v1/products/{id}/photo
    suspend fun postProductsPhoto(id: String, body: String = "{}"): JsonElement = httpPostJson("/api/v1/products/${encodeQuery(id)}/photo", body)

    // DELETE /api/v1/products/{id}
    suspend fun deleteV1Products(ivId: String): JsonElement = httpDeleteJson("/api/v1/products/${encodeQuery(ivId)}")

    // GET /api/v1/products/{id}
    suspend fun getV1Products2(ivId: String): JsonElement = httpGetJson("/api/v1/products/${encodeQuery(ivId)}")

    // PUT /api/v1/products/{id}
    suspend fun putV1Products(ivId: String, body: String = "{}"): JsonElement = httpPutJson("/api/v1/products/${encodeQuery(ivId)}", body)

    // GET /api/v1/providers
    suspend fun getV1Providers(): JsonElement = httpGetJson("/api/v1/providers")

    // GET /api/v1/providers/config/{provider}
    suspend fun getProvidersConfig(provider: String): JsonElement = httpGetJson("/api/v1/providers/config/${encodeQuery(provider)}")

    // GET /api/v1/providers/paylinks
    suspend fun getProvidersPaylinks(provider: String? = null, orgAppId: String? = null): JsonElement {
        // provider and orgAppId are both optional; orgAppId is sent under the key org_app_id.
        val qs = mutableListOf<String>()
        if (provider != null) qs += "provider=${encodeQuery(provider)}"
        if (orgAppId != null) qs += "org_app_id=${encodeQuery(orgAppId)}"
        // With neither given, the request goes to "/api/v1/providers/paylinks" with no query
        // string.
        return httpGetJson(withQuery("/api/v1/providers/paylinks", qs))
    }

    // POST /api/v1/providers/paylinks
    suspend fun postProvidersPaylinks(body: String = "{}"): JsonElement = httpPostJson("/api/v1/providers/paylinks", body)

    // GET /api/v1/providers/paylinks/{id}
    suspend fun getProvidersPaylinks2(id: String): JsonElement = httpGetJson("/api/v1/providers/paylinks/${encodeQuery(id)}")

    // POST /api/v1/providers/paylinks/{id}/cancel
    suspend fun postPaylinksCancel(id: String, body: String = "{}"): JsonElement = httpPostJson("/api/v1/providers/paylinks/${encodeQuery(id)}/cancel", body)

    // POST /api/v1/providers/paylinks/{id}/capture
    suspend fun postPaylinksCapture(id: String, body: String = "{}"): JsonElement = httpPostJson("/api/v1/providers/paylinks/${encodeQuery(id)}/capture", body)

    // GET /api/v1/skus
    suspend fun getV1Skus(): JsonElement = httpGetJson("/api/v1/skus")

    // POST /api/v1/skus
    suspend fun postV1Skus(body: String = "{}"): JsonElement = httpPostJson("/api/v1/skus", body)

    // POST /api/v1/skus/bulk
    suspend fun postSkusBulk(body: String = "{}"): JsonElement = httpPostJson("/api/v1/skus/bulk", body)

    // GET /api/v1/skus/feed-prices
    suspend fun getSkusFeedPrices(): JsonElement = httpGetJson("/api/v1/skus/feed-prices")

    // GET /api/v1/skus/health
    suspend fun getSkusHealth(): JsonElement = httpGetJson("/api/v1/skus/health")

    // DELETE /api/v1/skus/iv/{ivId}
    suspend fun deleteSkusIv(ivId: String, branchIvId: String? = null): JsonElement {
        // branchIvId, when non-null, is sent as branch_iv_id; null sends the bare SKU path.
        val qs = mutableListOf<String>()
        if (branchIvId != null) qs += "branch_iv_id=${encodeQuery(branchIvId)}"
        // The SKU ivId is encoded into the path, and the optional branch entry follows after "?".
        return httpDeleteJson(withQuery("/api/v1/skus/iv/${encodeQuery(ivId)}", qs))
    }

    // GET /api/v1/skus/iv/{ivId}
    suspend fun getSkusIv(ivId: String, branchIvId: String? = null): JsonElement {
        // Same optional branch_iv_id entry as the delete call, added only when branchIvId is
        // non-null.
        val qs = mutableListOf<String>()
        if (branchIvId != null) qs += "branch_iv_id=${encodeQuery(branchIvId)}"
        // With branchIvId given, the path is "/api/v1/skus/iv/{encoded ivId}?branch_iv_id=<encoded
        // branchIvId>".
        return httpGetJson(withQuery("/api/v1/skus/iv/${encodeQuery(ivId)}", qs))
    }

    // PUT /api/v1/skus/iv/{ivId}
    suspend fun putSkusIv(ivId: String, body: String = "{}", branchIvId: String? = null): JsonElement {
        // body precedes branchIvId in the signature, so supplying only the branch needs a named
        // argument or an explicit body. The body itself is passed through unchanged.
        val qs = mutableListOf<String>()
        if (branchIvId != null) qs += "branch_iv_id=${encodeQuery(branchIvId)}"
        // The query string is attached to the path before the path and the body are handed to
        // httpPutJson.
        return httpPutJson(withQuery("/api/v1/skus/iv/${encodeQuery(ivId)}", qs), body)
    }

    // PATCH /api/v1/skus/iv/{ivId}/stock
    suspend fun patchIvStock(ivId: String, body: String = "{}", branchIvId: String? = null): JsonElement {
        // Same branch rule as the SKU update: branch_iv_id appears only when branchIvId is
        // non-null, and the body goes out as given.
        val qs = mutableListOf<String>()
        if (branchIvId != null) qs += "branch_iv_id=${encodeQuery(branchIvId)}"
        // The stock path is the encoded SKU segment plus "/stock", with the optional query
        // appended after it.
        return httpPatchJson(withQuery("/api/v1/skus/iv/${encodeQuery(ivId)}/stock", qs), body)
    }

    // GET /api/v1/telemetry
    suspend fun getV1Telemetry(): JsonElement = httpGetJson("/api/v1/telemetry")

    // GET /api/v1/webhook-subscriptions
    suspend fun getV1WebhookSubscriptions(): JsonElement = httpGetJson("/api/v1/webhook-subscriptions")

    // POST /api/v1/webhook-subscriptions
    suspend fun postV1WebhookSubscriptions(body: String = "{}"): JsonElement = httpPostJson("/api/v1/webhook-subscriptions", body)

    // DELETE /api/v1/webhook-subscriptions/{id}
    suspend fun deleteV1WebhookSubscriptions(id: String): JsonElement = httpDeleteJson("/api/v1/webhook-subscriptions/${encodeQuery(id)}")

    // GET /api/v1/webhook-subscriptions/{id}
    suspend fun getV1WebhookSubscriptions2(id: String): JsonElement = httpGetJson("/api/v1/webhook-subscriptions/${encodeQuery(id)}")

    // PATCH /api/v1/webhook-subscriptions/{id}
    suspend fun patchV1WebhookSubscriptions(id: String, body: String = "{}"): JsonElement = httpPatchJson("/api/v1/webhook-subscriptions/${encodeQuery(id)}", body)

    // GET /api/v1/webhook-subscriptions/{id}/deliveries
    suspend fun getWebhookSubscriptionsDeliveries(id: String, status: String? = null, limit: Long? = null): JsonElement {
        // status and limit are optional. The subscription id is encoded into the path, while these
        // two go into the query.
        val qs = mutableListOf<String>()
        if (status != null) qs += "status=${encodeQuery(status)}"
        if (limit != null) qs += "limit=${encodeQuery(limit.toString())}"
        // With only limit 20, the path is "/api/v1/webhook-subscriptions/{encoded
        // id}/deliveries?limit=20".
        return httpGetJson(withQuery("/api/v1/webhook-subscriptions/${encodeQuery(id)}/deliveries", qs))
    }

    // POST /api/v1/webhook-subscriptions/{id}/deliveries/{deliveryId}/replay
    suspend fun postDeliveriesReplay(id: String, deliveryId: String, body: String = "{}"): JsonElement = httpPostJson("/api/v1/webhook-subscriptions/${encodeQuery(id)}/deliveries/${encodeQuery(deliveryId)}/replay", body)

    // POST /api/v1/webhook-subscriptions/{id}/rotate-secret
    suspend fun postWebhookSubscriptionsRotateSecret(id: String, body: String = "{}"): JsonElement = httpPostJson("/api/v1/webhook-subscriptions/${encodeQuery(id)}/rotate-secret", body)

    // POST /api/v1/webhook-subscriptions/{id}/test
    suspend fun postWebhookSubscriptionsTest(id: String, body: String = "{}"): JsonElement = httpPostJson("/api/v1/webhook-subscriptions/${encodeQuery(id)}/test", body)

    // Percent-encodes "*" and leaves "~" unescaped on top of the base component encoding
    private fun encodeQuery(value: String): String =
        encodeQueryComponent(value).replace("*", "%2A").replace("%7E", "~")

    /**
     * Joins the entries with "&" after a single "?". It does no encoding itself, so every entry
     * must already be built through encodeQuery. It also adds "?" unconditionally for a non-empty
     * list, so the path passed in must not carry a query of its own. For example, ["a=1","b=2"] on
     * "/p" gives "/p?a=1&b=2", and an empty list returns "/p" unchanged.
     */
    private fun withQuery(path: String, query: List<String>): String =
        if (query.isEmpty()) path else path + "?" + query.joinToString("&")
}
