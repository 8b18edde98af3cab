/*
 * Customer record for kotlinx.serialization, with derived name and activity values, a validate
 * check that collects messages rather than throwing, and a phone normalizer.
 */
package sa.ixranix.models

import kotlinx.serialization.Serializable

@Serializable
data class Customer(
    val id: String = "",
    val firstName: String = "",
    val lastName: String = "",
    val email: String = "",
    val phone: String = "",
    val birthdate: String? = null,
    val gender: String? = null,
    val type: String = "",
    val status: String = "",
    val organizationId: String? = null,
    val created: String? = null,
    val updated: String? = null
) {
    /**
     * Trim only drops outer spaces, so a blank lastName gives "Ann", while two blank names give
     * "".
     */
    val fullName: String get() = "$firstName $lastName".trim()
    val isActive: Boolean get() = status.equals("active", ignoreCase = true)

    /**
     * An empty result means every check passed, and each failing check adds one message.
     */
    fun validate(): List<String> = buildList {
        if (firstName.isBlank()) add("First name is required")
        if (lastName.isBlank()) add("Last name is required")
        if (email.isNotEmpty() && !EMAIL_RE.matches(email)) add("Invalid email format")
        // A null gender is skipped, and "" passes because VALID_GENDERS contains it, while status
        // relies on its isNotEmpty guard instead.
        if (gender != null && gender.lowercase() !in VALID_GENDERS) {
            add("Gender must be 'male', 'female', 'other', or empty")
        }
        if (status.isNotEmpty() && status.lowercase() !in VALID_STATUSES) {
            add("Status must be 'active', 'inactive', 'pending', 'banned', or empty")
        }
    }

    companion object {
        private val EMAIL_RE = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
        private val VALID_GENDERS = setOf("male", "female", "other", "")
        private val VALID_STATUSES = setOf("active", "inactive", "pending", "banned")

        // Strips whitespace, dashes and parentheses; null or blank input yields "".
        @JvmStatic
        fun normalizePhone(phone: String?): String {
            if (phone.isNullOrBlank()) return ""
            return phone.replace(Regex("[\\s\\-()]"), "").trim()
        }
    }
}
