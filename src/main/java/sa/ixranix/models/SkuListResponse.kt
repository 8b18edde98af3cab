package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Paginated response for multiple SKUs.
 * 
 * @property data List of SKUs on this page
 * @property count Number of SKUs in this page
 * @property hasNext Whether there are more pages
 * @property page Current page number
 * @property limit Items per page
 * @property total Total number of items available
 */
@Serializable
data class SkuListResponse(
    @SerialName("data")
    val data: List<SkuResponse> = emptyList(),
    @SerialName("count")
    val count: Int = 0,
    @SerialName("hasNext")
    val hasNext: Boolean = false,
    @SerialName("page")
    val page: Int = 1,
    @SerialName("limit")
    val limit: Int = 50,
    @SerialName("total")
    val total: Int = 0
)
