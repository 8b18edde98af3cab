/*
 * Serializable wrapper for a list of offer requests; a missing offers field decodes as an empty
 * list.
 */
package sa.ixranix.models

import kotlinx.serialization.Serializable

@Serializable
data class OfferBulkRequest(
    val offers: List<OfferRequest> = emptyList()
)
