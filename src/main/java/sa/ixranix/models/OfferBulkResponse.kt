/*
 * Serializable response envelope; every field has a default, so JSON without some of these keys
 * still decodes.
 */
package sa.ixranix.models

import kotlinx.serialization.Serializable

@Serializable
data class OfferBulkResponse(
    val success: Boolean = false,
    val message: String = "",
    val data: OfferBulkResponseData = OfferBulkResponseData()
)
