/*
 * Carries a status string and an optional is_active flag, where null stays distinct from false.
 */
package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OfferStatusUpdate(
    val status: String = "",
    @SerialName("is_active") val isActive: Boolean? = null,
)
