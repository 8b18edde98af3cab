/*
 * Holds the result of creating an offer, and any key missing from the input decodes to false, an
 * empty message or default data.
 */
package sa.ixranix.models

import kotlinx.serialization.Serializable

@Serializable
data class OfferCreateResponse(
    val success: Boolean = false,
    val message: String = "",
    val data: OfferCreateData = OfferCreateData()
)
