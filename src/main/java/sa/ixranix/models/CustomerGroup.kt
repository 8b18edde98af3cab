package sa.ixranix.models

import kotlinx.serialization.Serializable

/**
 * A named group of customers.
 */
@Serializable
data class CustomerGroup(
    val id: String = "",
    val name: String = "",
    val description: String? = null,
    val businessId: String? = null,
    val created: String? = null,
    val updated: String? = null,
)
