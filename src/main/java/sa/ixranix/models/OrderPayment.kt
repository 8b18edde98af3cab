/*
 * Serializable payment details of an order; the JSON key status_raw fills statusRaw, and an absent
 * status decodes as "unknown".
 */
package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OrderPayment(
    val status: String = "unknown",
    @SerialName("status_raw") val statusRaw: String = "",
    val method: String = ""
)
