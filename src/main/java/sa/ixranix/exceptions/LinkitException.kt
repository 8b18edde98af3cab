package sa.ixranix.exceptions

/**
 * Base exception class for all LINKIT SDK exceptions.
 *
 * All exceptions thrown by the LINKIT SDK extend this class, making it
 * easy to catch any LINKIT-related exception.
 *
 * ## Usage
 * ```kotlin
 * try {
 *     client.customers.create(request)
 * } catch (e: LinkitException) {
 *     when (e) {
 *         is LinkitValidationException -> handleValidationError(e)
 *         is LinkitAuthenticationException -> refreshToken()
 *         is LinkitApiException -> handleApiError(e)
 *         else -> handleGenericError(e)
 *     }
 * }
 * ```
 */
open class LinkitException(
    override val message: String,
    override val cause: Throwable? = null,
) : RuntimeException(message, cause) {
    /**
     * Additional context data associated with the error.
     */
    val contextData: MutableMap<String, Any?> = mutableMapOf()

    /**
     * Adds context data to the exception.
     *
     * @param key Context key
     * @param value Context value
     * @return This exception for chaining
     */
    fun withContext(
        key: String,
        value: Any?,
    ): LinkitException {
        // A repeated key overwrites the earlier value. A null value is stored rather than removing
        // the key.
        contextData[key] = value
        // The return type is the base class, so chaining on a subclass loses its type unless cast
        // back.
        return this
    }
}
