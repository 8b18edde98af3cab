/*
 * Collects product fields through chained setters that mutate this builder and return it. build()
 * copies them into a ProductRequest and relies on that request's validate() for all checking. Any
 * messages are thrown together as one LinkitValidationException, each wrapped as a ValidationError
 * labelled "product". When there are none, the request itself is returned.
 */
package sa.ixranix.client

import sa.ixranix.exceptions.LinkitValidationException
import sa.ixranix.exceptions.ValidationError
import sa.ixranix.models.ProductRequest

/**
 * Builds a [ProductRequest] with validation.
 */
class ProductCreateBuilder {
    /**
     * ivId is the only field with a non-null default; every other field stays null until its
     * setter runs, which keeps unset values distinct from set ones.
     */
    private var ivId = ""
    private var nameEn: String? = null
    private var nameAr: String? = null
    private var descEn: String? = null
    private var descAr: String? = null
    private var brandId: String? = null
    private var categoryId: String? = null
    /**
     * The builder applies no range check to the price or buffer; any limits come from
     * ProductRequest.validate().
     */
    private var averagePrice: Double? = null
    /**
     * Unlike a default of true, this stays null unless withEnabled is called.
     */
    private var isEnabled: Boolean? = null
    private var buffer: Double? = null

    fun withIvId(v: String): ProductCreateBuilder { ivId = v; return this }
    fun withNameEn(v: String): ProductCreateBuilder { nameEn = v; return this }
    fun withNameAr(v: String): ProductCreateBuilder { nameAr = v; return this }
    fun withDescEn(v: String): ProductCreateBuilder { descEn = v; return this }
    fun withDescAr(v: String): ProductCreateBuilder { descAr = v; return this }
    fun withBrandId(v: String): ProductCreateBuilder { brandId = v; return this }
    fun withCategoryId(v: String): ProductCreateBuilder { categoryId = v; return this }
    fun withAveragePrice(v: Double): ProductCreateBuilder { averagePrice = v; return this }
    fun withEnabled(v: Boolean): ProductCreateBuilder { isEnabled = v; return this }
    fun withBuffer(v: Double): ProductCreateBuilder { buffer = v; return this }

    fun build(): ProductRequest {
        val req = ProductRequest(
            ivId = ivId,
            nameEn = nameEn,
            nameAr = nameAr,
            descEn = descEn,
            descAr = descAr,
            brandId = brandId,
            categoryId = categoryId,
            averagePrice = averagePrice,
            isEnabled = isEnabled,
            buffer = buffer,
        )
        // Validation runs on the fully assembled request, so it sees every field at once.
        val errors = req.validate()
        if (errors.isNotEmpty()) {
            // Nothing in the builder is reset, so the same instance can be fixed and built again.
            throw LinkitValidationException(
                "Invalid product request",
                errors.map { ValidationError("product", it) },
            )
        }
        return req
    }
}
