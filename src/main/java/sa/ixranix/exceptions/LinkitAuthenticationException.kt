package sa.ixranix.exceptions

/**
 * Thrown when authentication fails (HTTP 401).
 *
 * This typically means:
 * - Invalid API key
 * - Missing authentication credentials
 *
 * ## Handling Authentication Errors
 * ```kotlin
 * try {
 *     client.customers.create(request)
 * } catch (e: LinkitAuthenticationException) {
 *     // Credentials are invalid - prompt user to re-authenticate
 *     showLoginScreen()
 * }
 * ```
 */
class LinkitAuthenticationException(
    message: String = "Authentication failed."
) : LinkitApiException(message, 401)
