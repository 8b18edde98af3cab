/*
 * Holds a category record that kotlinx.serialization converts to and from serialized form, with
 * each property tied to an explicitly named key.
 */
package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from input decodes as an empty string for id and
 * nameEn and as null for the others.
 */
@Serializable
data class Category(
    @SerialName("id")
    val id: String = "",
    @SerialName("nameEn")
    val nameEn: String = "",
    @SerialName("nameAr")
    val nameAr: String? = null,
    @SerialName("parentId")
    val parentId: String? = null,
    @SerialName("hash")
    val hash: String? = null,
    @SerialName("created")
    val created: String? = null,
    @SerialName("updated")
    val updated: String? = null,
    @SerialName("organizationId")
    val organizationId: String? = null,
)
