/*
 * Holds one order as an immutable serializable record covering identity, customer and receiver
 * contacts, statuses, amounts, payment and fulfillment methods, source and destination references,
 * line items and timestamps.
 */
package sa.ixranix.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that lacks any key: id
 * and status become "", the four non-null amounts become 0.0, items becomes an empty list, and
 * every other field becomes null. The class never checks that total agrees with subtotal, tax or
 * discount.
 */
@Serializable
data class Order(
    // Identity
    val id: String = "",
    val ivId: String? = null,
    val branchId: String? = null,
    val branchIvId: String? = null,
    val customerId: String? = null,

    // Customer & Delivery
    val customerName: String? = null,
    val customerEmail: String? = null,
    val customerPhone: String? = null,
    val receiverName: String? = null,
    val receiverPhone: String? = null,

    // Status
    val status: String = "",
    val paymentStatus: String? = null,
    val fulfillmentStatus: String? = null,

    // Financials
    val currency: String? = null,
    val total: Double = 0.0,
    val subtotal: Double = 0.0,
    val tax: Double = 0.0,
    val vatAmount: Double? = null,
    val discount: Double = 0.0,
    val discountsAmount: Double? = null,

    // Payment & Fulfillment
    val paymentMethod: String? = null,
    val fulfillmentMethod: String? = null,

    // Source
    val source: String? = null,
    val sourceReference: String? = null,
    val sourceTransactionId: String? = null,
    val sourceTimeStamp: String? = null,
    val destination: String? = null,
    val destinationReference: String? = null,

    // Items
    val items: List<OrderItem> = emptyList(),
    val skus: List<String>? = null,

    // Misc
    val notes: String? = null,
    val hash: String? = null,
    val created: String? = null,
    val updated: String? = null,
    val organizationId: String? = null
)
