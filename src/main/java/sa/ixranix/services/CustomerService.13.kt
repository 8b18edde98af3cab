package sa.ixranix.services

import kotlinx.coroutines.runBlocking
import sa.ixranix.models.AddressRequest
import sa.ixranix.models.CustomerAddress
import sa.ixranix.models.CustomerGroup
import sa.ixranix.models.CustomerGroupRequest
import sa.ixranix.models.CustomerListResponse

/**
 * Each wrapper blocks the calling thread until its suspend call finishes and rethrows that call's
 * exception. Calling one from inside a coroutine ties up that coroutine's thread.
 */
class CustomerService(client: ZidClient) : BaseService(client) {

    // ==================== BLOCKING WRAPPERS ====================

    fun createAddressBlocking(customerId: String, request: AddressRequest): CustomerAddress {
        return runBlocking { createAddress(customerId, request) }
    }

    fun updateAddressBlocking(customerId: String, addressId: String, request: AddressRequest): CustomerAddress {
        return runBlocking { updateAddress(customerId, addressId, request) }
    }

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

    @JvmOverloads
    fun listBlocking(page: Int = 0, limit: Int = 0, search: String? = null, sort: String? = null): CustomerListResponse {
        return runBlocking { list(page, limit, search, sort) }
    }

    /**
     * Only page and limit can be dropped; query is always required.
     */
    @JvmOverloads
    fun searchBlocking(query: String, page: Int = 0, limit: Int = 0): CustomerListResponse {
        return runBlocking { search(query, page, limit) }
    }
}
