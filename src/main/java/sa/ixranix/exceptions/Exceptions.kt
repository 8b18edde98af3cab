/*
 * Decides whether a failure is worth retrying, judged only by exception type and status code.
 */
package sa.ixranix.exceptions

/**
 * Other API statuses, including 500 and 503, give false unless the exception is a
 * LinkitServerException.
 */
fun Throwable.isTransient(): Boolean = when (this) {
    is LinkitServerException -> true
    is LinkitRateLimitException -> true
    is LinkitApiException -> statusCode == 504
    else -> false
}
