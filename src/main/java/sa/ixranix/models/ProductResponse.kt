/*
 * Holds one product record read from JSON with kotlinx.serialization. It carries English and
 * Arabic names and descriptions, pricing and VAT figures, boolean handling flags, image and
 * related-item lists, and regulatory codes. No behaviour lives here: callers decode a payload into
 * it and read the fields.
 */
package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the input decodes to an empty string for the
 * two ids, false for each flag and null for the rest. Each SerialName equals its property name, so
 * renaming a property keeps the JSON key. A JSON null sent for id, ivId or a flag fails decoding
 * unless the Json instance coerces input values. By default, encoding leaves out fields still at
 * their defaults.
 */
@Serializable
data class ProductResponse(
    @SerialName("id") val id: String = "",
    @SerialName("ivId") val ivId: String = "",
    @SerialName("nameEn") val nameEn: String? = null,
    @SerialName("nameAr") val nameAr: String? = null,
    @SerialName("descEn") val descEn: String? = null,
    @SerialName("descAr") val descAr: String? = null,
    @SerialName("brandId") val brandId: String? = null,
    @SerialName("categoryId") val categoryId: String? = null,
    @SerialName("barcode") val barcode: String? = null,
    @SerialName("gtin") val gtin: String? = null,
    @SerialName("asin") val asin: String? = null,
    @SerialName("averagePrice") val averagePrice: Double? = null,
    @SerialName("averagePriceAfterVat") val averagePriceAfterVat: Double? = null,
    @SerialName("vatValue") val vatValue: Double? = null,

    @SerialName("isEnabled") val isEnabled: Boolean = false,
    @SerialName("isPom") val isPom: Boolean = false,
    @SerialName("isRefrigerated") val isRefrigerated: Boolean = false,
    @SerialName("isBreakable") val isBreakable: Boolean = false,
    @SerialName("isRestricted") val isRestricted: Boolean = false,
    @SerialName("isFastMoving") val isFastMoving: Boolean = false,
    @SerialName("isQuickCommerce") val isQuickCommerce: Boolean = false,
    @SerialName("isShippable") val isShippable: Boolean = false,
    @SerialName("isWasfaty") val isWasfaty: Boolean = false,

    @SerialName("heroImageUrl") val heroImageUrl: String? = null,
    @SerialName("heroImageFile") val heroImageFile: String? = null,
    @SerialName("secondaryImagesUrls") val secondaryImagesUrls: List<String>? = null,
    @SerialName("relatedSkus") val relatedSkus: List<String>? = null,
    @SerialName("generics") val generics: List<String>? = null,
    @SerialName("generic") val generic: String? = null,

    @SerialName("sfdaCode") val sfdaCode: String? = null,
    @SerialName("hsaCode") val hsaCode: String? = null,
    @SerialName("nsku") val nsku: String? = null,
    @SerialName("buffer") val buffer: Double? = null,
    @SerialName("sitemapPriority") val sitemapPriority: Double? = null,
    @SerialName("hash") val hash: String? = null,

    @SerialName("created") val created: String? = null,
    @SerialName("updated") val updated: String? = null,
    @SerialName("organizationId") val organizationId: String? = null
)
