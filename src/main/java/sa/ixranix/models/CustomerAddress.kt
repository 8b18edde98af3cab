package sa.ixranix.models

import kotlinx.serialization.Serializable

/**
 * A customer's address as stored; absent strings decode as empty.
 */
@Serializable
data class CustomerAddress(
    val id: String = "",
    val customerId: String = "",
    val label: String? = null,
    val street: String = "",
    val city: String = "",
    val country: String = "",
    val postalCode: String? = null,
    val isDefault: Boolean = false,
    val created: String? = null,
    val updated: String? = null,
)
