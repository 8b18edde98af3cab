package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for a category. The parent is optional.
 */
@Serializable
data class CategoryRequest(
    @SerialName("nameEn")
    val nameEn: String = "",
    @SerialName("nameAr")
    val nameAr: String? = null,
    @SerialName("parentId")
    val parentId: String? = null,
)
