package sa.ixranix.models

import kotlinx.serialization.Serializable

/**
 * The money of a canonical order. Absent amounts decode as 0.0.
 */
@Serializable
data class OrderAmounts(
    val currency: String = "",
    val subtotal: Double = 0.0,
    val tax: Double = 0.0,
    val discount: Double = 0.0,
    val total: Double = 0.0,
)
