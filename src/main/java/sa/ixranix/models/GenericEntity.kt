package sa.ixranix.models

import kotlinx.serialization.Serializable

/**
 * A generic as the API returns it. Absent id and nameEn decode as empty strings.
 */
@Serializable
data class GenericEntity(
    val id: String = "",
    val nameEn: String = "",
    val nameAr: String? = null,
    val created: String? = null,
    val updated: String? = null,
)
