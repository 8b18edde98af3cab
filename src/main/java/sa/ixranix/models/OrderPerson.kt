/*
 * Serializable order contact record; any absent field decodes as an empty string.
 */
package sa.ixranix.models

import kotlinx.serialization.Serializable

@Serializable
data class OrderPerson(
    val name: String = "",
    val phone: String = "",
    val email: String = ""
)
