/*
 * Holds one page of order change events decoded by kotlinx.serialization, mapping the JSON's
 * snake_case keys onto these properties.
 */
package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Every property has a default, so absent keys still decode; notModified is Transient, so it is
 * never read from or written to JSON and only Kotlin code sets it.
 */
@Serializable
data class OrderChangesPage(
    @SerialName("spec_version") val specVersion: String = "",
    @SerialName("organization_id") val organizationId: String = "",
    val cursor: String = "",
    @SerialName("has_more") val hasMore: Boolean = false,
    @SerialName("poll_after_ms") val pollAfterMs: Long = 1000,
    val changes: List<OrderEvent> = emptyList(),
    @Transient val notModified: Boolean = false
)
