package sa.ixranix.models

import kotlinx.serialization.Serializable

/**
 * A page of categories. Absent JSON fields decode to these defaults: empty data, page 1, limit 50.
 */
@Serializable
data class CategoryListResponse(
    val data: List<Category> = emptyList(),
    val page: Int = 1,
    val limit: Int = 50,
    val count: Int = 0,
    val totalCount: Int = 0,
    val hasNext: Boolean = false,
)
