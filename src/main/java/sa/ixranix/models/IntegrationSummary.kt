package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An integration of an organization with an app, and whether it is enabled.
 */
@Serializable
data class IntegrationSummary(
    val id: String = "",
    val slug: String = "",
    val name: String = "",
    @SerialName("app_slug") val appSlug: String = "",
    @SerialName("organization_id") val organizationId: String = "",
    val enabled: Boolean = false,
)
