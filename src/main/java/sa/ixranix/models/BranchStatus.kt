/*
 * Enumerates the lifecycle states a branch can have, each serialized under its capitalized name.
 */
package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.jvm.JvmStatic

@Serializable
enum class BranchStatus(val value: String) {
    @SerialName("New") NEW("New"),
    @SerialName("Pending") PENDING("Pending"),
    @SerialName("Verifying") VERIFYING("Verifying"),
    @SerialName("Published") PUBLISHED("Published"),
    @SerialName("Rejected") REJECTED("Rejected"),
    @SerialName("Terminated") TERMINATED("Terminated");

    companion object {
        @JvmStatic
        fun fromString(s: String): BranchStatus {
            // Matches case-insensitively, so "published" gives PUBLISHED; any unrecognized text
            // falls back to NEW instead of throwing.
            return entries.find { it.value.equals(s, ignoreCase = true) } ?: NEW
        }
    }
}
