/*
 * Serializable branch payload whose snake_case JSON keys map onto Kotlin properties, with a check
 * that collects all missing-field messages rather than stopping at the first.
 */
package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BranchRequest(
    @SerialName("iv_id") val ivId: String? = null,
    @SerialName("name_en") val nameEn: String = "",
    @SerialName("name_ar") val nameAr: String = "",
    @SerialName("location") val location: Location? = null,
    @SerialName("status") val status: BranchStatus? = null,
    @SerialName("active") val active: Boolean? = null,
    @SerialName("is_primary") val isPrimary: Boolean? = null,
    @SerialName("email") val email: String? = null,
    @SerialName("google_maps_id") val googleMapsId: String? = null,
    @SerialName("apple_maps_id") val appleMapsId: String? = null,
    @SerialName("working_hours") val workingHours: WorkingHours? = null,
    @SerialName("vendor_ids") val vendorIds: Map<String, String>? = null
) {
    /**
     * Returns an empty list when the request passes; messages use the JSON key names, not the
     * Kotlin property names.
     */
    fun validate(): List<String> = buildList {
        // Both null and whitespace-only ids fail here; the names default to empty strings, so
        // isBlank alone covers them.
        if (ivId.isNullOrBlank()) add("iv_id is required")
        if (nameEn.isBlank()) add("name_en is required")
        if (nameAr.isBlank()) add("name_ar is required")
        // A null location passes; otherwise its own messages are appended after the field
        // messages.
        location?.validate()?.let { addAll(it) }
    }
}
