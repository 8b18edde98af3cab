package sa.ixranix.exceptions

/**
 * Thrown when the credentials are valid but lack permission for the action (HTTP 403).
 */
class LinkitAuthorizationException(
    message: String = "Permission denied."
) : LinkitApiException(message, 403)
