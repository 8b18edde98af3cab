/*
 * Defines a serializable request with a required ivId and optional product fields that stay null
 * when absent from the JSON. validate() checks ivId, nameEn, averagePrice, buffer and
 * sitemapPriority. It returns every error it finds as a message rather than throwing, and an empty
 * list means the request passed.
 */
package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request DTO for product create/update operations
 *
 * Only ivId is required. All other fields are optional (null means not provided).
 */
@Serializable
data class ProductRequest(
    // Required fields
    @SerialName("ivId")
    val ivId: String,

    @SerialName("nameEn")
    val nameEn: String? = null,

    @SerialName("nameAr")
    val nameAr: String? = null,
    @SerialName("descEn")
    val descEn: String? = null,

    @SerialName("descAr")
    val descAr: String? = null,

    @SerialName("brandId")
    val brandId: String? = null,
    @SerialName("categoryId")
    val categoryId: String? = null,

    @SerialName("barcode")
    val barcode: String? = null,

    @SerialName("gtin")
    val gtin: String? = null,
    @SerialName("asin")
    val asin: String? = null,
    @SerialName("averagePrice")
    val averagePrice: Double? = null,
    @SerialName("averagePriceAfterVat")
    val averagePriceAfterVat: Double? = null,
    @SerialName("vatValue")
    val vatValue: Double? = null,
    @SerialName("isEnabled")
    val isEnabled: Boolean? = null,
    @SerialName("isPom")
    val isPom: Boolean? = null,
    @SerialName("isRefrigerated")
    val isRefrigerated: Boolean? = null,

    @SerialName("isBreakable")
    val isBreakable: Boolean? = null,
    @SerialName("isRestricted")
    val isRestricted: Boolean? = null,
    @SerialName("isFastMoving")
    val isFastMoving: Boolean? = null,
    @SerialName("isQuickCommerce")
    val isQuickCommerce: Boolean? = null,

    @SerialName("isShippable")
    val isShippable: Boolean? = null,
    @SerialName("isWasfaty")
    val isWasfaty: Boolean? = null,
    @SerialName("heroImageUrl")
    val heroImageUrl: String? = null,
    @SerialName("secondaryImagesUrls")
    val secondaryImagesUrls: List<String>? = null,
    @SerialName("relatedSkus")
    val relatedSkus: List<String>? = null,
    @SerialName("generics")
    val generics: List<String>? = null,
    @SerialName("generic")
    val generic: String? = null,
    @SerialName("sfdaCode")
    val sfdaCode: String? = null,
    @SerialName("hsaCode")
    val hsaCode: String? = null,
    @SerialName("nsku")
    val nsku: String? = null,
    @SerialName("buffer")
    val buffer: Double? = null,
    @SerialName("sitemapPriority")
    val sitemapPriority: Double? = null,
) {
    /**
     * Validates the request according to business rules
     *
     * @return List of validation error messages (empty if valid)
     */
    fun validate(): List<String> = buildList {
        // Validate ivId - required and max length
        if (ivId.isBlank()) {
            // isBlank() is true for an empty or whitespace-only ivId.
            add("iv_id is required")
        }
        // This check runs independently of the blank check, so an ivId of 101 spaces produces both
        // messages.
        if (ivId.length > 100) {
            add("iv_id cannot exceed 100 characters")
        }

        // Validate optional string fields with max length
        nameEn?.let {
            // The check runs only when nameEn was supplied, and length counts UTF-16 chars, so a
            // 501-char name fails. nameAr and the descriptions have no limit here.
            if (it.length > 500) {
                add("name_en cannot exceed 500 characters")
            }
        }

        // Validate numeric fields - cannot be negative
        averagePrice?.let {
            // Zero is accepted, only values below it are reported. averagePriceAfterVat and
            // vatValue are not range-checked.
            if (it < 0) {
                add("average_price cannot be negative")
            }
        }

        buffer?.let {
            // Both bounds are inclusive, so 0.0 and 100.0 pass while 100.5 or -1.0 add the
            // message.
            if (it < 0 || it > 100) {
                add("buffer must be between 0 and 100")
            }
        }

        sitemapPriority?.let {
            // Inclusive bounds again, so 0.0 and 1.0 pass and 1.2 is rejected. A missing value
            // skips the check entirely.
            if (it < 0 || it > 1) {
                add("sitemap_priority must be between 0 and 1")
            }
        }
    }
}
