package sa.ixranix.models

import kotlinx.serialization.Serializable

@Serializable
data class SkuRequest(
    val branchIvId: String,
    val ivId: String,
    val productIvId: String,
    val categoryId: String? = null,

    // Accept both gtin and barcode, but use barcode
    val barcode: String? = null,
    val gtin: String? = null,

    val price: Double? = null,
    val qty: Double? = null,
    val maxQty: Double? = null,
    val buffer: Double? = null,
    val reorderThreshold: Double? = null,
    val available: Boolean? = null,
    val amazonSku: String? = null,
    val amazonAsin: String? = null,
    val noonNsku: String? = null,
    val noonZsku: String? = null,
    val sallaId: String? = null,
    val zidId: String? = null,
    val uId: String? = null
) {
    /**
     * Only a null barcode falls back to gtin. A blank barcode is returned as is, so barcode ""
     * with gtin "123" gives "".
     */
    fun getEffectiveBarcode(): String? {
        return barcode ?: gtin
    }

    // Returns the validation errors; empty when the request is valid
    fun validate(): List<String> {
        // Every failing rule adds its message, so callers get all problems at once instead of the
        // first.
        val errors = mutableListOf<String>()

        if (ivId.isBlank()) errors.add("iv_id is required")
        if (branchIvId.isBlank()) errors.add("branch_iv_id is required")
        if (productIvId.isBlank()) errors.add("product_iv_id is required")

        // A null field is skipped. Zero passes, since only values below zero are rejected.
        price?.let {
            if (it < 0) errors.add("Price cannot be negative")
        }

        qty?.let {
            if (it < 0) errors.add("Quantity cannot be negative")
        }

        // Validate max_qty field
        maxQty?.let {
            // Ensure max_qty is not less than current qty
            qty?.let { currentQty ->
                if (it < currentQty) errors.add("Max quantity cannot be less than current quantity")
            }
        }

        buffer?.let {
            if (it < 0) errors.add("Buffer cannot be negative")
        }

        getEffectiveBarcode()?.let {
            // Counts characters only, on the effective barcode, so a code sent only as gtin is
            // checked too. A blank barcode skips this check.
            if (it.isNotBlank() && it.length !in listOf(8, 12, 13, 14)) {
                errors.add("Barcode must be 8, 12, 13, or 14 digits")
            }
        }

        return errors
    }
}
