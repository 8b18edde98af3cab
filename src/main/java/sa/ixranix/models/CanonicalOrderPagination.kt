package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Paging of a canonical order list; absent keys decode as page 1 with nothing more.
 */
@Serializable
data class CanonicalOrderPagination(
    val page: Int = 1,
    @SerialName("per_page") val perPage: Int = 0,
    @SerialName("total_items") val totalItems: Int = 0,
    @SerialName("has_next") val hasNext: Boolean = false,
)
