package sa.ixranix.services

import kotlinx.coroutines.runBlocking
import sa.ixranix.models.Customer
import sa.ixranix.models.CustomerListResponse
import sa.ixranix.models.CustomerRequest

// Blocking wrappers that run the suspending customer calls to completion.
class CustomerService internal constructor(
    config: LinkitConfig,
    httpClient: HttpClient
) : BaseService(config, httpClient) {

    /**
     * Blocks the calling thread until the lookup finishes, and any exception it throws reaches the
     * caller.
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

    /**
     * JvmOverloads gives Java callers overloads for the trailing defaults, so listBlocking() means
     * page 1, limit 50, no filters.
     */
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
     * Query has no default, so Java overloads drop only page and limit.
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

    fun deleteByIdBlocking(
        id: String
    ) = runBlocking {
        deleteById(id)
    }
}
