/*
 * Serializable request carrying two string IDs plus optional quantity and availability, both
 * defaulting to null.
 */
package sa.ixranix.models

import kotlinx.serialization.Serializable

@Serializable
data class SkuStockUpdateRequest(
    val ivId: String,
    val branchIvId: String,
    val qty: Double? = null,
    val available: Boolean? = null
)
