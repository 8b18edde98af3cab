/*
 * Holds an order's fulfillment details as one kotlinx-serializable value, read from and written to
 * JSON whose snake_case keys are mapped onto properties by SerialName; the three JsonElement
 * fields keep their JSON untyped.
 */
package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every property has a default, so decoding accepts JSON that omits any key, filling in "unknown",
 * an empty string, false, an empty OrderPerson or null.
 */
@Serializable
data class OrderFulfillment(
    val method: String = "unknown",
    @SerialName("method_raw") val methodRaw: String = "",
    val status: String = "unknown",
    @SerialName("status_raw") val statusRaw: String = "",
    @SerialName("branch_id") val branchId: String = "",
    @SerialName("branch_reference") val branchReference: String = "",
    @SerialName("store_name") val storeName: String = "",
    @SerialName("promised_for") val promisedFor: String = "",
    @SerialName("is_preorder") val isPreorder: Boolean = false,
    val receiver: OrderPerson = OrderPerson(),
    @SerialName("shipping_address") val shippingAddress: JsonElement? = null,
    @SerialName("dispatch_routing") val dispatchRouting: JsonElement? = null,
    val shipping: JsonElement? = null,
)
