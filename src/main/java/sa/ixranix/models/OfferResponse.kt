/*
 * Models one offer record as read from snake_case JSON through kotlinx.serialization, with
 * @SerialName mapping each key to a camelCase property. Every property has a default, so a key
 * missing from the input decodes to an empty string, 0, 0.0 or false instead of failing. As a
 * result, a decoded offer cannot tell an absent key from one sent with that same empty or zero
 * value.
 */
package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Under a default Json instance, properties that still equal their default are left out when
 * encoding, so an offer with priority 0 has no priority key in its output. Data class equality
 * compares every field, so two offers that differ only in synced or syncedAt are not equal.
 */
@Serializable
public data class OfferResponse(
    val id: String = "",
    val created: String = "",
    val updated: String = "",
    @SerialName("organization_id")  val organizationId: String = "",
    @SerialName("organization_app_id") val organizationAppId: String = "",
    val name: String = "",
    val description: String = "",
    @SerialName("offer_type")       val offerType: String = "",
    val status: String = "",
    val priority: Int = 0,
    @SerialName("is_active")     val isActive: Boolean = false,
    @SerialName("is_stackable")  val isStackable: Boolean = false,
    @SerialName("start_at")      val startAt: String = "",
    @SerialName("end_at")        val endAt: String = "",
    val currency: String = "",
    // Target
    @SerialName("target_scope")       val targetScope: String = "",
    @SerialName("target_product_id")  val targetProductId: String = "",
    @SerialName("target_sku_id")      val targetSkuId: String = "",
    @SerialName("target_category_id") val targetCategoryId: String = "",
    @SerialName("target_brand_id")    val targetBrandId: String = "",
    @SerialName("target_iv_id")       val targetIvId: String = "",
    @SerialName("target_barcode")     val targetBarcode: String = "",
    // Quantity rules
    @SerialName("buy_qty") val buyQty: Int = 0,
    @SerialName("get_qty") val getQty: Int = 0,
    @SerialName("min_qty") val minQty: Int = 0,
    @SerialName("max_qty") val maxQty: Int = 0,
    // Discount
    @SerialName("discount_type")         val discountType: String = "",
    @SerialName("discount_value")        val discountValue: Double = 0.0,
    @SerialName("get_discount_percent")  val getDiscountPercent: Double = 0.0,
    // Buy / get items
    @SerialName("buy_product_id") val buyProductId: String = "",
    @SerialName("buy_sku_id")     val buySkuId: String = "",
    @SerialName("buy_iv_id")      val buyIvId: String = "",
    @SerialName("buy_barcode")    val buyBarcode: String = "",
    @SerialName("get_product_id") val getProductId: String = "",
    @SerialName("get_sku_id")     val getSkuId: String = "",
    @SerialName("get_iv_id")      val getIvId: String = "",
    @SerialName("get_barcode")    val getBarcode: String = "",
    // Caps
    @SerialName("cap_amount")      val capAmount: Double = 0.0,
    @SerialName("max_redemptions") val maxRedemptions: Int = 0,
    @SerialName("redeemed_count")  val redeemedCount: Int = 0,
    // Sync metadata
    @SerialName("remote_offer_id") val remoteOfferId: String = "",
    val synced: Boolean = false,
    @SerialName("synced_at") val syncedAt: String = ""
)
