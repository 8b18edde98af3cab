package sa.ixranix.models

import kotlinx.serialization.Serializable

/**
 * Request body to add or change a customer's address.
 */
@Serializable
data class AddressRequest(
    val label: String? = null,
    val street: String = "",
    val city: String = "",
    val country: String = "",
    val postalCode: String? = null,
    val isDefault: Boolean = false,
)
