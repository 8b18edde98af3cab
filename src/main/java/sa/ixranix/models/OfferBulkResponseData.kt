/*
 * Serializable holder for a batch result: processed and failed counts, the returned offer IDs and
 * a list of OfferBulkError entries.
 */
package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent JSON keys decode to zero or empty lists, and offerIds reads the offer_ids key.
 */
@Serializable
data class OfferBulkResponseData(
    val processed: Int = 0,
    val failed: Int = 0,
    @SerialName("offer_ids") val offerIds: List<String> = emptyList(),
    val errors: List<OfferBulkError> = emptyList()
)
