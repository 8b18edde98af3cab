package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A single open/close window. */
@Serializable
data class DayTimeWindow(
    @SerialName("open")
    val open: String? = null,
    @SerialName("close")
    val close: String? = null,
)
