/*
 * Bridges an OkHttp asynchronous callback to a suspended coroutine. A transport error resumes it
 * with the IOException. A 304 yields null only when acceptNotModified is set. Other successful
 * responses yield the body text, and non-success codes resume with the exception built by the
 * service's mapStatusCode.
 */
package sa.ixranix.services

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class ContinuationCallback(
    private val continuation: CancellableContinuation<String?>,
    private val acceptNotModified: Boolean,
    private val service: BaseService
) : Callback {
    override fun onFailure(call: Call, error: IOException) {
        continuation.resumeWithException(error)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            val result = response.use {
                if (acceptNotModified && it.code == 304) null
                else {
                    // The body is read before the status check so mapStatusCode receives it, and a
                    // missing body becomes an empty string.
                    val body = it.body?.string().orEmpty()
                    if (!it.isSuccessful) throw service.mapStatusCode(it.code, body, it)
                    body
                }
            }
            continuation.resume(result)
        } catch (e: Exception) {
            // Also catches the mapped status exception thrown inside use, which has already closed
            // the response.
            continuation.resumeWithException(e)
        }
    }
}
