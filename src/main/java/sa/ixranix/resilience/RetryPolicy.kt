/*
 * Computes exponential backoff delays with jitter, and allows a retry only while attempt is below
 * maxRetries and the error reports itself transient.
 */
package sa.ixranix.resilience

import kotlin.math.pow
import kotlin.random.Random
import sa.ixranix.exceptions.isTransient

class RetryPolicy(
    val maxRetries: Int = 3,
    private val baseDelayMs: Long = 1_000,
    private val maxDelayMs: Long = 30_000
) {
    /**
     * With the defaults, attempt 2 gives min(1000·2², 30000) = 4000 ms plus jitter of 0–399 ms, so
     * 4000–4399 ms.
     */
    fun getDelay(attempt: Int): Long {
        val delay = minOf(
            baseDelayMs.coerceAtLeast(0L) * 2.0.pow(attempt.toDouble()),
            maxDelayMs.coerceAtLeast(0L).toDouble()
        ).toLong()
        val jitter = (Random.nextDouble() * delay * 0.1).toLong()
        return delay + jitter
    }

    fun shouldRetry(error: Throwable, attempt: Int): Boolean =
        attempt < maxRetries && error.isTransient()
}
