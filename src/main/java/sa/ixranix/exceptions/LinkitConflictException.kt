package sa.ixranix.exceptions

/**
 * Thrown when a resource conflict occurs (HTTP 409).
 *
 * This happens when:
 * - Duplicate resource creation
 * - Concurrent modification conflict
 *
 * ## Example
 * ```kotlin
 * try {
 *     client.brands.create(brandWithExistingName)
 * } catch (e: LinkitConflictException) {
 *     println("Resource already exists")
 * }
 * ```
 */
class LinkitConflictException(
    message: String
) : LinkitApiException(message, 409)
