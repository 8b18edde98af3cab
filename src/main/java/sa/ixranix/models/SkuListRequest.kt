/*
 * Holds paging and filter options for listing SKUs and turns them into query parameters, omitting
 * nulls and defaults.
 */
package sa.ixranix.models

/**
 * Request parameters for listing SKUs with pagination and filters.
 */
data class SkuListRequest(
    val page: Int = 1,
    val limit: Int = 50,
    val branchId: String? = null,
    val productId: String? = null,
    val available: Boolean? = null,
    val lowStock: Boolean? = null,
) {
    /**
     * With the defaults the map is empty; page = 2 and lowStock = true give page=2 and
     * low_stock=true.
     */
    fun toQueryParams(): Map<String, String> = buildMap {
        if (page != 1) put("page", page.toString())
        if (limit != 50) put("limit", limit.toString())
        branchId?.let { put("branch_id", it) }
        productId?.let { put("product_id", it) }
        available?.let { put("available", it.toString()) }
        lowStock?.let { put("low_stock", it.toString()) }
    }
}
