package sa.ixranix.services

import okhttp3.Call

/** Cancels the HTTP call when the waiting coroutine is cancelled. */
internal class CancelCall(private val call: Call) : (Throwable?) -> Unit {
    /**
     * The cause is not used; the call is cancelled whatever it is.
     */
    override fun invoke(cause: Throwable?) { call.cancel() }
}
