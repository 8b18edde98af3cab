package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One line of a canonical order. Absent strings decode as empty and absent numbers as 0.0.
 */
@Serializable
data class OrderLine(
    @SerialName("product_id") val productId: String = "",
    @SerialName("sku_id") val skuId: String = "",
    val name: String = "",
    val quantity: Double = 0.0,
    @SerialName("unit_price") val unitPrice: Double = 0.0,
    val total: Double = 0.0,
)
