package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Health status of an individual service.
 */
@Serializable
data class ServiceHealth(
    @SerialName("name")
    val name: String = "",
    @SerialName("status")
    val status: String = "",
    @SerialName("latencyMs")
    val latencyMs: Double? = null,
    @SerialName("message")
    val message: String? = null,
)
