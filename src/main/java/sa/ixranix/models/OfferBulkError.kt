/*
 * Serializable error entry whose offerId is written as offer_id; absent fields default to empty or
 * zero.
 */
package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OfferBulkError(
    @SerialName("offer_id") val offerId: String = "",
    val index: Int = 0,
    val error: String = ""
)
