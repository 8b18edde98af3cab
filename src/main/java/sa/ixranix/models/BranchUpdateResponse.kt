package sa.ixranix.models

import kotlinx.serialization.Serializable

/**
 * Answer to a branch update: the outcome and the branch as stored. Absent data stays null.
 */
@Serializable
data class BranchUpdateResponse(
    val success: Boolean = false,
    val message: String = "",
    val data: BranchResponse? = null,
)
