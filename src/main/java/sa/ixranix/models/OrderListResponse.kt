/*
 * Serializable page of orders with paging counters; every field has a default, so absent JSON keys
 * decode as an empty first page.
 */
package sa.ixranix.models

import kotlinx.serialization.Serializable

@Serializable
data class OrderListResponse(
    val data: List<Order> = emptyList(),
    val page: Int = 1,
    val limit: Int = 50,
    val count: Int = 0,
    val totalCount: Int = 0,
    val hasNext: Boolean = false
)
