/*
 * Holds one order-change event read from or written to JSON with kotlinx.serialization, with
 * @SerialName mapping snake_case keys onto the properties.
 */
package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because every property has a default, decoding accepts JSON that leaves out any key; the status
 * pairs, payment-status pairs and order stay null when absent rather than becoming empty strings.
 */
@Serializable
data class OrderEvent(
    @SerialName("spec_version") val specVersion: String = "",
    val id: String = "",
    val type: String = "",
    @SerialName("occurred_at") val occurredAt: String = "",
    @SerialName("organization_id") val organizationId: String = "",
    val cursor: String = "",
    @SerialName("order_id") val orderId: String = "",
    val change: String = "",
    @SerialName("changed_fields") val changedFields: List<String> = emptyList(),
    @SerialName("status_from") val statusFrom: String? = null,
    @SerialName("status_to") val statusTo: String? = null,
    @SerialName("payment_status_from") val paymentStatusFrom: String? = null,
    @SerialName("payment_status_to") val paymentStatusTo: String? = null,
    val order: CanonicalOrder? = null,
)
