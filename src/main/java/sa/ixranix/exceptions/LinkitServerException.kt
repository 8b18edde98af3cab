package sa.ixranix.exceptions

/**
 * Thrown when the server fails (HTTP 5xx or 408), when the connection itself fails, and when the
 * circuit breaker is open.
 *
 * The retry policy treats this exception as transient.
 */
class LinkitServerException(
    message: String,
    statusCode: Int = 500
) : LinkitApiException(message, statusCode)
