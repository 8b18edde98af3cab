/*
 * Holds one page of offers with its pagination details, and missing keys decode to an empty list
 * or default metadata.
 */
package sa.ixranix.models

import kotlinx.serialization.Serializable

@Serializable
data class OfferListResponse(
    val offers: List<OfferResponse> = emptyList(),
    val pagination: OfferPaginationMeta = OfferPaginationMeta()
)
