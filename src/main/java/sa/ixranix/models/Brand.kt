/*
 * Holds one brand record for kotlinx serialization; every field has a default, so absent keys
 * decode to that default.
 */
package sa.ixranix.models

import kotlinx.serialization.Serializable

@Serializable
data class Brand(
    val id: String = "",
    val nameEn: String = "",
    val nameAr: String? = null,
    val logoUrl: String? = null,
    val hash: String? = null,
    val created: String? = null,
    val updated: String? = null,
    val organizationId: String? = null,
)
