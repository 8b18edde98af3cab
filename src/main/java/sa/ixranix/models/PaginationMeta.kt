/*
 * Serializable paging metadata; missing JSON keys fall back to page 1, limit 50 and zero totals.
 */
package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaginationMeta(
    @SerialName("page") val page: Int = 1,
    @SerialName("limit") val limit: Int = 50,
    @SerialName("total") val total: Int = 0,
    @SerialName("totalPages") val totalPages: Int = 0
)
