/*
 * Holds product list filters and turns them into query parameters, leaving out defaults and null
 * filters.
 */
package sa.ixranix.models

data class ProductListRequest(
    val page: Int = 1,
    val limit: Int = 50,
    val enabled: Boolean? = null,
    val categoryId: String? = null,
    val brandId: String? = null,
    val search: String? = null
) {
    fun toQueryParams(): Map<String, String> = buildMap {
        // Page 1 and limit 50 are not sent, so an all-default request yields an empty map.
        if (page != 1) put("page", page.toString())
        if (limit != 50) put("limit", limit.toString())
        enabled?.let { put("enabled", it.toString()) }
        categoryId?.let { put("category_id", it) }
        brandId?.let { put("brand_id", it) }
        search?.let { put("search", it) }
    }
}
