/*
 * Models a serializable order list carrying its spec version, organization id and pagination.
 */
package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts JSON missing any key; two snake_case keys map
 * through SerialName.
 */
@Serializable
data class CanonicalOrderList(
    @SerialName("spec_version") val specVersion: String = "",
    @SerialName("organization_id") val organizationId: String = "",
    val orders: List<CanonicalOrder> = emptyList(),
    val pagination: CanonicalOrderPagination = CanonicalOrderPagination(),
)
