package sa.ixranix.exceptions

/**
 * The rate-limit branch must come before the LinkitApiException branch, or a 429 would match there
 * and return false.
 */
fun isTransient(error: Throwable): Boolean = when (error) {
    is LinkitServerException -> true
    is LinkitRateLimitException -> true
    is LinkitApiException -> error.statusCode == 504
    else -> false
}
