package sa.ixranix.exceptions

/**
 * Validation error details.
 *
 * Contains information about a single validation problem.
 */
data class ValidationError(
    /**
     * The field that failed validation.
     */
    val field: String,

    /**
     * The validation error message.
     */
    val message: String,

    /**
     * Optional validation code for programmatic handling.
     */
    val code: String? = null
) {
    /**
     * This replaces the data-class toString, so code is left out of summaries and only field and
     * message are shown.
     */
    override fun toString(): String {
        return "$field: $message"
    }
}
