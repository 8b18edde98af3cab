package sa.ixranix.models

import kotlinx.serialization.Serializable

/**
 * Request body to create or replace a [CustomerGroup].
 */
@Serializable
data class CustomerGroupRequest(
    val name: String = "",
    val description: String? = null,
    val businessId: String? = null,
)
