/*
 * Serializable wrapper around one id string, which takes its default when the key is absent.
 */
package sa.ixranix.models

import kotlinx.serialization.Serializable

@Serializable
data class OfferCreateData(val id: String = "")
