/*
 * Deserializes a branch list reply: a missing branches field becomes an empty list, while
 * pagination and the untyped meta object default to null.
 */
package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class BranchListResponse(
    @SerialName("branches")
    val branches: List<BranchResponse> = emptyList(),
    @SerialName("pagination")
    val pagination: BranchPagination? = null,
    @SerialName("meta")
    val meta: JsonObject? = null,
)
