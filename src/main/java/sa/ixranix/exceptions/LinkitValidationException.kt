package sa.ixranix.exceptions

/**
 * Thrown when request validation fails (HTTP 400).
 *
 * This exception contains detailed information about all validation errors.
 *
 * ## Handling Validation Errors
 * ```kotlin
 * try {
 *     client.customers.create(invalidRequest)
 * } catch (e: LinkitValidationException) {
 *     e.validationErrors.forEach { error ->
 *         println("${error.field}: ${error.message}")
 *     }
 * }
 * ```
 */
class LinkitValidationException(
    message: String,
    /**
     * List of individual validation errors.
     * Each error contains information about a single validation problem.
     */
    val validationErrors: List<ValidationError> = emptyList()
) : LinkitApiException(message, 400) {

    /**
     * Gets all validation error messages as a formatted string.
     */
    fun getErrorSummary(): String {
        // With no errors the summary is just the message, with no trailing newline.
        if (validationErrors.isEmpty()) {
            return message
        }

        // Each line uses ValidationError.toString, e.g. "Invalid request\n  - email: is required".
        return message + "\n" + validationErrors.joinToString("\n") { error ->
            "  - $error"
        }
    }
}
