package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Answer to an integration run: its outcome and the id under which the run was recorded.
 */
@Serializable
data class IntegrationExecuteResponse(
    val success: Boolean = false,
    val message: String = "",
    @SerialName("run_id") val runId: String = "",
)
