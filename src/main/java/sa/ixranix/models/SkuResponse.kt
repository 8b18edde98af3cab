/*
 * Holds one SKU record for kotlinx.serialization: IDs, barcode codes, price, quantity limits and
 * marketplace codes, with every field optional.
 */
package sa.ixranix.models

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so a field missing from the input decodes to null (or false for
 * available) rather than failing; an explicit null for available still fails.
 */
@Serializable
data class SkuResponse(
    val id: String? = null,
    val ivId: String? = null,
    val branchId: String? = null,
    val branchIvId: String? = null,
    val productId: String? = null,
    val productIvId: String? = null,
    val categoryId: String? = null,
    val barcode: String? = null,
    val gtin: String? = null,
    val price: Double? = null,
    val qty: Double? = null,
    val maxQty: Double? = null,
    val buffer: Double? = null,
    val reorderThreshold: Double? = null,
    val available: Boolean = false,
    val amazonSku: String? = null,
    val amazonAsin: String? = null,
    val noonNsku: String? = null,
    val noonZsku: String? = null,
    val sallaId: String? = null,
    val zidId: String? = null,
    val uId: String? = null,
    val hash: String? = null,
    val created: String? = null,
    val updated: String? = null,
    val organizationId: String? = null
)
