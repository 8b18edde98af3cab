/*
 * Models an offer update reply; missing JSON fields fall back to defaults.
 */
package sa.ixranix.models

import kotlinx.serialization.Serializable

@Serializable
data class OfferUpdateResponse(
    val success: Boolean = false,
    val message: String = "",
    val data: OfferCreateData = OfferCreateData()
)
