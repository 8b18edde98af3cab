/*
 * Serializable brand payload with English and Arabic names and a logo URL.
 */
package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent nameEn decodes as an empty string, and the other fields decode as null.
 */
@Serializable
data class BrandRequest(
    @SerialName("nameEn")
    val nameEn: String = "",
    @SerialName("nameAr")
    val nameAr: String? = null,
    @SerialName("logoUrl")
    val logoUrl: String? = null
)
