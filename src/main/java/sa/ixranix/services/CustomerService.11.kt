package sa.ixranix.services

import kotlinx.coroutines.runBlocking
import sa.ixranix.models.Customer
import sa.ixranix.models.CustomerGroup
import sa.ixranix.models.CustomerGroupRequest
import sa.ixranix.models.CustomerRequest

/**
 * Service for managing customers and customer groups.
 */
class CustomerService(config: LinkitConfig) : BaseService(config) {

    /** List all customers. */
    suspend fun list(businessId: String, branchId: String? = null, page: Int = 1, perPage: Int = 20): CustomerListResponse {
        // Page and per_page are always sent, so the server sees 1 and 20 when the caller gives
        // neither.
        var path = "/api/v1/customers?business_id=$businessId&page=$page&per_page=$perPage"
        // A null branchId leaves branch_id out of the query entirely rather than sending it empty.
        if (branchId != null) path += "&branch_id=$branchId"
        return httpGet(path)
    }

    /** Get a single customer by ID. */
    suspend fun getById(id: String): Customer = httpGet("/api/v1/customers/$id")

    /** Create a new customer. */
    suspend fun create(request: CustomerRequest): Customer =
        httpPost("/api/v1/customers", json.encodeToString(CustomerRequest.serializer(), request))

    /** Update an existing customer. */
    suspend fun update(id: String, request: CustomerRequest): Customer =
        httpPut("/api/v1/customers/$id", json.encodeToString(CustomerRequest.serializer(), request))

    /** Delete a customer. */
    suspend fun delete(id: String) {
        // Any response body is discarded, and the call returns Unit.
        httpDelete("/api/v1/customers/$id")
    }

    // ─── Customer Groups ───────────────────────────────────────────

    /** List customer groups for a business. */
    suspend fun listGroups(businessId: String): CustomerGroupListResponse {
        return httpGet("/api/v1/customer-groups?business_id=$businessId")
    }

    /** Get a customer group by ID. */
    suspend fun getGroup(groupId: String): CustomerGroup {
        return httpGet("/api/v1/customer-groups/$groupId")
    }

    /** Create a customer group. */
    suspend fun createGroup(request: CustomerGroupRequest): CustomerGroup {
        return httpPost("/api/v1/customer-groups", json.encodeToString(CustomerGroupRequest.serializer(), request))
    }

    /** Update a customer group. */
    suspend fun updateGroup(groupId: String, request: CustomerGroupRequest): CustomerGroup {
        // A PUT with the same CustomerGroupRequest shape that createGroup sends, so the whole
        // group is submitted rather than only changed fields.
        return httpPut("/api/v1/customer-groups/$groupId", json.encodeToString(CustomerGroupRequest.serializer(), request))
    }

    /** Delete a customer group. */
    suspend fun deleteGroup(groupId: String) {
        httpDelete("/api/v1/customer-groups/$groupId")
    }

    // ─── Blocking ─────────────────────────────────────────────────

    /** Creates a customer, blocking the calling thread until done. */
    fun createBlocking(request: CustomerRequest): Customer = runBlocking { create(request) }
}
