/*
 * Serializable body holding nameEn and an optional nameAr that may be null.
 */
package sa.ixranix.models

import kotlinx.serialization.Serializable

@Serializable
data class GenericRequest(
    val nameEn: String = "",
    val nameAr: String? = null,
)
