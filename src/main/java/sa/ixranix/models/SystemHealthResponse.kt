/*
 * Holds a system health report, decoded through kotlinx.serialization, with one nested
 * ServiceHealth entry per listed service.
 */
package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON lacking any key still decodes: status becomes an empty
 * string and the rest become null or empty.
 */
@Serializable
data class SystemHealthResponse(
    @SerialName("status")
    val status: String = "",
    @SerialName("version")
    val version: String? = null,
    @SerialName("uptimeSeconds")
    val uptimeSeconds: Double? = null,
    @SerialName("services")
    val services: List<ServiceHealth> = emptyList(),
    @SerialName("timestamp")
    val timestamp: String? = null,
)
