/*
 * Gates calls to a dependency by call outcome. recordFailure opens the breaker once failures reach
 * failureThreshold. isAvailable moves an open breaker to half-open after the recovery timeout, and
 * recordSuccess closes it after successThreshold further successes.
 */
package sa.ixranix.resilience

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class CircuitBreaker(
    private val failureThreshold: Int = 5,
    private val recoveryTimeoutMs: Long = 60_000,
    private val successThreshold: Int = 3
) {
    private enum class State { CLOSED, OPEN, HALF_OPEN }

    private val state = AtomicReference(State.CLOSED)
    private val failureCount = AtomicInteger(0)
    private val successCount = AtomicInteger(0)
    private val lastFailureMs = AtomicLong(0L)

    /**
     * Returns true if the caller should be allowed to proceed.
     * Note: HALF_OPEN allows all calls through.
     */
    fun isAvailable(): Boolean = when (state.get()) {
        State.CLOSED -> true
        State.HALF_OPEN -> true
        State.OPEN -> {
            val elapsed = System.currentTimeMillis() - lastFailureMs.get()
            // Strictly greater: with the defaults, a breaker last failing at time T is refused
            // until T+60,001 ms, and this check itself performs the switch to HALF_OPEN.
            if (elapsed > recoveryTimeoutMs) {
                state.set(State.HALF_OPEN)
                successCount.set(0)
                true
            } else false
        }
    }

    fun recordSuccess() {
        if (state.get() == State.CLOSED) { failureCount.set(0); return }
        val s = successCount.incrementAndGet()
        if (state.get() == State.HALF_OPEN && s >= successThreshold) {
            state.set(State.CLOSED); failureCount.set(0)
        }
    }

    fun recordFailure() {
        val f = failureCount.incrementAndGet()
        lastFailureMs.set(System.currentTimeMillis())
        // failureCount is not cleared on entering HALF_OPEN, so one failure there reopens the
        // breaker and restarts the timeout.
        if (f >= failureThreshold) state.set(State.OPEN)
    }
}
