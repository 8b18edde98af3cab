/*
 * Holds a decoded JSON reply with a success flag, message, optional timestamp and an optional
 * nested payload of two ids.
 */
package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let decoding go ahead when a key is absent, so a missing success reads as false.
 */
@Serializable
data class BranchCreateResponse(
    val success: Boolean = false,
    val message: String = "",
    val timestamp: String? = null,
    val data: BranchCreateData? = null
) {
    /**
     * The JSON key iv_id maps onto ivId, and either id may be null.
     */
    @Serializable
    data class BranchCreateData(
        val id: String? = null,
        @SerialName("iv_id")
        val ivId: String? = null
    )
}
