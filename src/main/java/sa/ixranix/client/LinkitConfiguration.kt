/*
 * Holds client settings with defaults for timeouts, retries, circuit breaking and concurrency.
 * validate() gathers every problem as a message instead of stopping at the first, and returns an
 * empty list when all checks pass.
 */
package sa.ixranix.client

/**
 * Configuration for the Linkit client.
 */
data class LinkitConfiguration(
    val baseUrl: String = "",
    val jwtToken: String = "",
    val timeoutMs: Long = 30_000,
    val maxRetries: Int = 3,
    val retryBaseDelayMs: Long = 1_000,
    val retryMaxDelayMs: Long = 30_000,
    val circuitBreakerThreshold: Int = 5,
    val circuitBreakerRecoveryMs: Long = 60_000,
    val maxConcurrentRequests: Int = 10,
    val userAgent: String = "LinkitKotlinSDK/0.4.1",
) {
    fun validate(): List<String> {
        val errors = mutableListOf<String>()
        if (baseUrl.isBlank()) errors.add("baseUrl is required")
        // A blank baseUrl also fails this prefix check, so it produces both messages.
        if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
            errors.add("baseUrl must start with http:// or https://")
        }
        if (timeoutMs < 1000) errors.add("Timeout must be at least 1000ms")
        // Zero is accepted here; only a negative count is rejected.
        if (maxRetries < 0) errors.add("maxRetries cannot be negative")
        if (maxConcurrentRequests < 1) errors.add("maxConcurrentRequests must be at least 1")
        return errors
    }
}
