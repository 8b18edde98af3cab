/*
 * Caps how many holders a permit count allows at once. withPermit blocks the calling thread to
 * acquire, runs the block, and releases in finally so a throwing block still frees its permit.
 */
package sa.ixranix.resilience

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore

class RateLimiter(maxConcurrent: Int = 10) {
    private val semaphore = Semaphore(maxConcurrent)

    /** Java-callable blocking acquire. */
    fun acquire() = runBlocking { semaphore.acquire() }

    @PublishedApi
    internal suspend fun acquireSuspending() = semaphore.acquire()

    fun release() = semaphore.release()

    inline fun <T> withPermit(block: () -> T): T {
        acquire()
        return try { block() } finally { release() }
    }
}
