package sa.ixranix.models

import kotlinx.serialization.Serializable

/**
 * One product line of an [Order]; totalPrice is quantity × unitPrice.
 */
@Serializable
data class OrderItem(
    val productId: String? = null,
    val skuId: String? = null,
    val name: String? = null,
    val quantity: Double = 0.0,
    val unitPrice: Double = 0.0,
    val totalPrice: Double = 0.0,
)
