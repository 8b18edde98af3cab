/*
 * Describes one order channel record that kotlinx.serialization maps to and from JSON, with
 * snake_case keys for three fields.
 */
package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates absent keys: kind falls back to "unknown",
 * others to empty strings.
 */
@Serializable
data class OrderChannel(
    @SerialName("app_slug") val appSlug: String = "",
    @SerialName("app_name") val appName: String = "",
    val family: String = "",
    val kind: String = "unknown",
    @SerialName("install_id") val installId: String = "",
    val account: String = "",
    val source: String = "",
)
