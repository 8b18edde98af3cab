/*
 * Describes one order as a serializable record, grouping channel, payment, fulfillment, customer
 * and amount details into nested types and mapping snake_case JSON keys to camelCase properties.
 */
package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every property has a default, so decoding accepts JSON with any key missing; raw keeps an
 * arbitrary JSON tree and stays null unless given.
 */
@Serializable
data class CanonicalOrder(
    val id: String = "",
    @SerialName("organization_id") val organizationId: String = "",
    val channel: OrderChannel = OrderChannel(),
    val external: OrderExternal = OrderExternal(),
    val status: String = "unknown",
    @SerialName("status_raw") val statusRaw: String = "",
    val payment: OrderPayment = OrderPayment(),
    val fulfillment: OrderFulfillment = OrderFulfillment(),
    val customer: OrderPerson = OrderPerson(),
    val amounts: OrderAmounts = OrderAmounts(),
    val lines: List<OrderLine> = emptyList(),
    val skus: List<String> = emptyList(),
    val comment: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
    val raw: JsonElement? = null
)
