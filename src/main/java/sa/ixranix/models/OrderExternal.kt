/*
 * Kotlinx-serialized order record whose order_id and placed_at keys map to camelCase properties.
 */
package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property defaults to an empty string, so input missing any key still decodes.
 */
@Serializable
data class OrderExternal(
    @SerialName("order_id") val orderId: String = "",
    val reference: String = "",
    val code: String = "",
    @SerialName("placed_at") val placedAt: String = "",
)
