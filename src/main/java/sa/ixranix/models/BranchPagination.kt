/*
 * Deserializes paging metadata for branch listings from snake_case JSON keys into Kotlin
 * properties.
 */
package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BranchPagination(
    @SerialName("page") val page: Int = 1,
    @SerialName("per_page") val perPage: Int = 0,
    @SerialName("total") val total: Int = 0,
    @SerialName("total_pages") val totalPages: Int = 0,
    @SerialName("has_prev") val hasPrev: Boolean = false,
    @SerialName("has_next") val hasNext: Boolean = false
)
