/*
 * Wraps one optional CanonicalOrder for serialization; an absent order decodes as null.
 */
package sa.ixranix.models

import kotlinx.serialization.Serializable

@Serializable
data class CanonicalOrderEnvelope(
    val order: CanonicalOrder? = null
)
