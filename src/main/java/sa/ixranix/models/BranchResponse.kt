/*
 * Holds one branch record decoded from JSON with kotlinx.serialization, where SerialName maps the
 * API's snake_case keys onto camelCase properties.
 */
package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to its default instead of failing. For
 * example, a payload holding only "id" yields status "New", active false and every nullable field
 * null. With the library's default settings, properties left at their defaults are also omitted
 * when encoding.
 */
@Serializable
data class BranchResponse(
    val id: String = "",
    @SerialName("iv_id") val ivId: String = "",
    @SerialName("organization_id") val organizationId: String? = null,
    @SerialName("name_en") val nameEn: String = "",
    @SerialName("name_ar") val nameAr: String = "",
    val location: Location? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val status: String = "New",
    val active: Boolean = false,
    @SerialName("is_primary") val isPrimary: Boolean = false,
    val email: String? = null,
    @SerialName("banner_image") val bannerImage: String? = null,
    @SerialName("hero_image") val heroImage: String? = null,
    val photos: List<String>? = null,
    @SerialName("google_maps_id") val googleMapsId: String? = null,
    @SerialName("apple_maps_id") val appleMapsId: String? = null,
    @SerialName("working_hours") val workingHours: WorkingHours? = null,
    @SerialName("working_hours_periods") val workingHoursPeriods: List<WorkingHoursPeriod>? = null,
    @SerialName("vendor_ids") val vendorIds: Map<String, String>? = null,
    val hash: String? = null,
    val created: String? = null,
    val updated: String? = null
)
