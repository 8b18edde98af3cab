package sa.ixranix.exceptions

/**
 * Thrown when the requested resource does not exist (HTTP 404).
 *
 * @param resource what was looked for, e.g. "Resource"; the message reads "Resource not found".
 */
class LinkitNotFoundException(
    resource: String
) : LinkitApiException("$resource not found", 404)
