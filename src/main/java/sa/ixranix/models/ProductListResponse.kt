package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Paginated response for multiple products; absent keys decode as an empty first page.
 */
@Serializable
data class ProductListResponse(
    @SerialName("data")
    val data: List<ProductResponse> = emptyList(),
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
