package sa.ixranix.exceptions

/**
 * Base exception class for all LINKIT API errors.
 *
 * All API-related exceptions extend this class, providing a consistent
 * interface for error handling.
 *
 * ## Exception Hierarchy
 * ```
 * LinkitException (base)
 * └── LinkitApiException
 *     ├── LinkitAuthenticationException (401)
 *     ├── LinkitRateLimitException (429)
 *     ├── LinkitValidationException (400)
 *     └── LinkitConflictException (409)
 * ```
 *
 * ## Usage
 * ```kotlin
 * try {
 *     client.customers.create(request)
 * } catch (e: LinkitApiException) {
 *     when (e) {
 *         is LinkitAuthenticationException -> promptReauth()
 *         is LinkitRateLimitException -> backoff(e.retryAfterMs)
 *         else -> showError(e.message)
 *     }
 *
 *     // Access error details
 *     println("Status: ${e.statusCode}")
 *     println("Request ID: ${e.requestId}")
 * }
 * ```
 */
open class LinkitApiException(
    message: String,
    /**
     * HTTP status code.
     */
    val statusCode: Int,
    cause: Throwable? = null,
    /**
     * Request ID for debugging and support.
     */
    var requestId: String? = null
) : LinkitException(message, cause) {

    /**
     * Error code from the API response.
     */
    var errorCode: String? = null

    /**
     * User-friendly error message suitable for display.
     */
    val userFriendlyMessage: String
        get() = when (statusCode) {
            // The text depends only on statusCode, never on message or errorCode. Codes not listed
            // here, such as 502 or 504, fall through to the generic text.
            400 -> "The request was invalid. Please check your input."
            401 -> "Authentication failed. Please check your credentials."
            403 -> "You don't have permission to perform this action."
            404 -> "The requested resource was not found."
            409 -> "The request conflicts with the current state."
            429 -> "Too many requests. Please try again later."
            500 -> "An internal server error occurred."
            503 -> "The service is temporarily unavailable."
            else -> "An error occurred while processing your request."
        }

    /**
     * Subclasses inherit this, so a 409 also prints as "LinkitApiException(409): ...". requestId
     * and errorCode are left out.
     */
    override fun toString(): String {
        return "LinkitApiException($statusCode): $message"
    }
}
