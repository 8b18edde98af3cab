/*
 * Serializable set of optional order, payment and fulfillment statuses plus notes; each defaults
 * to null, so a payload may carry any subset.
 */
package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OrderStatusUpdate(
    @SerialName("orderStatus")
    val orderStatus: String? = null,
    @SerialName("paymentStatus")
    val paymentStatus: String? = null,
    @SerialName("fulfillmentStatus")
    val fulfillmentStatus: String? = null,
    @SerialName("notes")
    val notes: String? = null
)
