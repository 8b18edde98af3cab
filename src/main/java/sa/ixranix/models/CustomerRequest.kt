package sa.ixranix.models

import kotlinx.serialization.Serializable

/**
 * Request body to create or update a [Customer]; the same fields, without the server's.
 */
@Serializable
data class CustomerRequest(
    val firstName: String = "",
    val lastName: String = "",
    val email: String = "",
    val phone: String = "",
    val birthdate: String? = null,
    val gender: String? = null,
    val type: String = "",
    val status: String = "",
)
