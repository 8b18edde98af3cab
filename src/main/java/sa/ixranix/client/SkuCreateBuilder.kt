/*
 * Collects SKU fields through chainable setters and turns them into a SkuRequest that has passed
 * its own validation. Each setter stores one value and returns this same builder, so calls can go
 * in any order and a repeated call for a field overwrites the earlier value. build is the only
 * exit: it copies every field into the request, runs the request's validate, and throws instead of
 * returning when that reports any message.
 */
package sa.ixranix.client

import sa.ixranix.exceptions.LinkitValidationException
import sa.ixranix.exceptions.ValidationError
import sa.ixranix.models.SkuRequest

/** Fluent builder for creating a [SkuRequest]. */
class SkuCreateBuilder {
    /**
     * The three identifiers start as empty strings rather than null, and build passes them on
     * unchecked, so rejecting an unset id is left to the request's validate.
     */
    private var ivId = ""
    private var branchIvId = ""
    private var productIvId = ""
    /**
     * Optional fields stay null unless their setter is called, and build forwards null as is.
     */
    private var categoryId: String? = null
    private var barcode: String? = null
    private var gtin: String? = null
    private var price: Double? = null
    private var qty: Double? = null
    private var maxQty: Double? = null
    private var buffer: Double? = null
    private var reorderThreshold: Double? = null
    private var available: Boolean? = null
    private var amazonSku: String? = null
    private var amazonAsin: String? = null
    private var noonNsku: String? = null
    private var noonZsku: String? = null
    private var sallaId: String? = null
    private var zidId: String? = null
    private var uId: String? = null

    fun withIvId(v: String) = apply { ivId = v }
    fun inBranch(v: String) = apply { branchIvId = v }
    fun forProduct(v: String) = apply { productIvId = v }
    fun withCategoryId(v: String) = apply { categoryId = v }
    fun withBarcode(v: String) = apply { barcode = v }
    fun withGtin(v: String) = apply { gtin = v }
    fun withPrice(v: Double) = apply { price = v }
    fun withQty(v: Double) = apply { qty = v }
    fun withMaxQty(v: Double) = apply { maxQty = v }
    fun withBuffer(v: Double) = apply { buffer = v }
    fun withReorderThreshold(v: Double) = apply { reorderThreshold = v }
    fun withAvailable(v: Boolean) = apply { available = v }
    fun withAmazonSku(v: String) = apply { amazonSku = v }
    fun withAmazonAsin(v: String) = apply { amazonAsin = v }
    fun withNoonNsku(v: String) = apply { noonNsku = v }
    fun withNoonZsku(v: String) = apply { noonZsku = v }
    fun withSallaId(v: String) = apply { sallaId = v }
    fun withZidId(v: String) = apply { zidId = v }
    fun withUId(v: String) = apply { uId = v }

    fun build(): SkuRequest {
        val req = SkuRequest(
            branchIvId = branchIvId,
            ivId = ivId,
            productIvId = productIvId,
            categoryId = categoryId,
            barcode = barcode,
            gtin = gtin,
            price = price,
            qty = qty,
            maxQty = maxQty,
            buffer = buffer,
            reorderThreshold = reorderThreshold,
            available = available,
            amazonSku = amazonSku,
            amazonAsin = amazonAsin,
            noonNsku = noonNsku,
            noonZsku = noonZsku,
            sallaId = sallaId,
            zidId = zidId,
            uId = uId,
        )
        // Validation runs on the constructed request rather than on the builder fields, so it
        // checks exactly the values that would be returned.
        val errors = req.validate()
        if (errors.isNotEmpty()) {
            // Every message from validate becomes a ValidationError tagged "sku", so the caller
            // gets all reported problems in one exception rather than only the first.
            throw LinkitValidationException(
                "Invalid SKU request",
                errors.map { ValidationError("sku", it) }
            )
        }
        return req
    }
}
