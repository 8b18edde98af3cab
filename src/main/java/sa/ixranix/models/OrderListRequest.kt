/*
 * Carries the filters for listing orders and turns them into string query parameters, with page
 * and limit always present and every other filter sent only when non-null.
 */
package sa.ixranix.models

import kotlinx.serialization.Serializable

@Serializable
data class OrderListRequest(
    val page: Int = 1,
    val limit: Int = 50,
    val status: String? = null,
    val paymentStatus: String? = null,
    val fulfillmentStatus: String? = null,
    val source: String? = null,
    val customerEmail: String? = null,
    val from: String? = null,
    val to: String? = null,
    val search: String? = null,
    val sort: String? = null,
    val minAmount: Double? = null,
    val maxAmount: Double? = null,
    val currency: String? = null
) {
    fun toQueryParams(): Map<String, String> {
        return buildMap {
            put("page", page.toString())
            put("limit", limit.toString())
            
            // Null filters are left out rather than sent as empty values, and multi-word property
            // names map to snake_case keys such as payment_status.
            status?.let { put("status", it) }
            paymentStatus?.let { put("payment_status", it) }
            fulfillmentStatus?.let { put("fulfillment_status", it) }
            source?.let { put("source", it) }
            customerEmail?.let { put("customer_email", it) }
            from?.let { put("from", it) }
            to?.let { put("to", it) }
            search?.let { put("search", it) }
            sort?.let { put("sort", it) }
            // Amounts go through Double.toString, so a minAmount of 10 is sent as "10.0".
            minAmount?.let { put("min_amount", it.toString()) }
            maxAmount?.let { put("max_amount", it.toString()) }
            currency?.let { put("currency", it) }
        }
    }
}
