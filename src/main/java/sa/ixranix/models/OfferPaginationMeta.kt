/*
 * Holds the paging details of a paged list, mapping snake_case JSON keys onto camelCase properties
 * through kotlinx.serialization.
 */
package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a missing key decodes as zero or false.
 */
@Serializable
data class OfferPaginationMeta(
    val page: Int = 0,
    @SerialName("per_page") val perPage: Int = 0,
    @SerialName("total_items") val totalItems: Int = 0,
    @SerialName("total_pages") val totalPages: Int = 0,
    @SerialName("has_prev") val hasPrev: Boolean = false,
    @SerialName("has_next") val hasNext: Boolean = false,
)
