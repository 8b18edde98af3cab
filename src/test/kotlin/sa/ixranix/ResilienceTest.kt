package sa.ixranix

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import sa.ixranix.exceptions.LinkitApiException
import sa.ixranix.exceptions.LinkitNotFoundException
import sa.ixranix.exceptions.LinkitRateLimitException
import sa.ixranix.exceptions.LinkitServerException
import sa.ixranix.resilience.CircuitBreaker
import sa.ixranix.resilience.RetryPolicy

/**
 * Checks RetryPolicy and CircuitBreaker directly, with no server. It covers which errors are
 * retried and for how many attempts, and how the delay grows. It also traces how the breaker moves
 * between closed, open and half-open as failures, successes and time pass.
 */
class ResilienceTest {

    @Test
    fun `retry policy retries only transient errors and only up to maxRetries`() {
        val policy = RetryPolicy(maxRetries = 2)
        // With maxRetries = 2, attempt 1 may retry and attempt 2 may not.
        assertTrue(policy.shouldRetry(LinkitServerException("down", 503), 1))
        assertFalse(policy.shouldRetry(LinkitServerException("down", 503), 2))
        assertTrue(policy.shouldRetry(LinkitRateLimitException("slow", 1000), 0))
        assertTrue(policy.shouldRetry(LinkitApiException("gateway", 504), 0))
        assertFalse(policy.shouldRetry(LinkitNotFoundException("Resource"), 0))
        assertFalse(policy.shouldRetry(LinkitApiException("bad", 400), 0))
        assertFalse(policy.shouldRetry(IllegalStateException(), 0))
    }

    @Test
    fun `retry delay doubles per attempt with under ten percent jitter, then caps`() {
        val policy = RetryPolicy(baseDelayMs = 100, maxDelayMs = 1_000)
        // 100 ms doubles to 400 ms at attempt 2. Attempt 6 would give 6400 but is capped at 1000,
        // and the bounds show the jitter is added after the cap.
        assertTrue(policy.getDelay(0) in 100L..109L)
        assertTrue(policy.getDelay(2) in 400L..439L)
        assertTrue(policy.getDelay(6) in 1_000L..1_099L)
    }

    @Test
    fun `breaker opens after the threshold, half-opens after recovery and closes on successes`() {
        val cb = CircuitBreaker(failureThreshold = 2, recoveryTimeoutMs = 50, successThreshold = 2)
        cb.recordFailure()
        assertTrue(cb.isAvailable())
        cb.recordFailure()
        assertFalse(cb.isAvailable())
        // 70 ms is past the 50 ms recovery timeout.
        Thread.sleep(70)
        assertTrue(cb.isAvailable()) // half-open
        cb.recordFailure()
        assertFalse(cb.isAvailable()) // one failure reopens it
        Thread.sleep(70)
        assertTrue(cb.isAvailable())
        cb.recordSuccess()
        cb.recordSuccess()
        cb.recordFailure()
        assertTrue(cb.isAvailable()) // closed again: one failure is under the threshold
    }
}
