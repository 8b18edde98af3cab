package sa.ixranix.exceptions

/**
 * Thrown when rate limit is exceeded (HTTP 429).
 *
 * This happens when you make too many requests in a short period.
 *
 * ## Handling Rate Limits
 * ```kotlin
 * try {
 *     client.customers.create(request)
 * } catch (e: LinkitRateLimitException) {
 *     println("Rate limited. Retry after ${e.retryAfterMs}ms")
 *     println("Remaining requests: ${e.remainingRequests}")
 *
 *     // Wait and retry
 *     delay(e.retryAfterMs.milliseconds)
 * }
 * ```
 */
class LinkitRateLimitException(
    message: String,
    /**
     * Milliseconds to wait before retrying.
     */
    val retryAfterMs: Int,
    /**
     * Number of remaining requests in the current window.
     */
    val remainingRequests: Int? = null,
) : LinkitApiException(message, 429)
