/*
 * Checks the client's own HTTP behaviour against a MockWebServer fed scripted responses, one per
 * request. It covers configuration checks, the headers sent, the mapping from status codes to
 * exception types, retries and the circuit breaker. Request counts on the server show how many
 * calls actually went out.
 */
package sa.ixranix

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import sa.ixranix.client.LinkitClient
import sa.ixranix.client.LinkitConfiguration
import sa.ixranix.exceptions.LinkitApiException
import sa.ixranix.exceptions.LinkitAuthenticationException
import sa.ixranix.exceptions.LinkitAuthorizationException
import sa.ixranix.exceptions.LinkitConflictException
import sa.ixranix.exceptions.LinkitNotFoundException
import sa.ixranix.exceptions.LinkitRateLimitException
import sa.ixranix.exceptions.LinkitServerException
import sa.ixranix.exceptions.LinkitValidationException
import sa.ixranix.models.GenericRequest

class LinkitClientTest {
    /**
     * Started as the instance is built and shut down after each test, so each test sees only its
     * own queued responses.
     */
    private val server = MockWebServer().apply { start() }

    @AfterTest
    fun stop() = server.shutdown()

    /**
     * With no retries, each queued response answers exactly one call. The threshold of 100 keeps
     * the breaker shut, and the 1 ms base delay keeps retries fast.
     */
    private fun client(maxRetries: Int = 0, threshold: Int = 100) = LinkitClient(
        LinkitConfiguration(
            baseUrl = server.url("/").toString(), jwtToken = "tok-1", userAgent = "TestAgent/1",
            maxRetries = maxRetries, retryBaseDelayMs = 1, circuitBreakerThreshold = threshold,
        )
    )

    /**
     * The default body carries a message "m" plus the code, e.g. "m401".
     */
    private fun answer(code: Int, body: String = """{"message":"m$code"}""") =
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun `an invalid configuration is refused with every message`() {
        val config = LinkitConfiguration(baseUrl = "", timeoutMs = 10, maxRetries = -1, maxConcurrentRequests = 0)
        val e = assertFailsWith<LinkitValidationException> { LinkitClient(config) }
        assertEquals(config.validate(), e.validationErrors.map { it.message })
        // Four settings are wrong here, and five messages are expected.
        assertEquals(5, e.validationErrors.size)
    }

    @Test
    fun `requests carry the token and the user agent`() {
        answer(200, """{"id":"g1","nameEn":"Paracetamol"}""")
        assertEquals("Paracetamol", client().generics.getByIdBlocking("g1").nameEn)
        val request = server.takeRequest()
        assertEquals("/api/v1/generics/g1", request.path)
        assertEquals("Bearer tok-1", request.getHeader("Authorization"))
        assertEquals("TestAgent/1", request.getHeader("User-Agent"))
    }

    @Test
    fun `error statuses become typed exceptions`() {
        val generics = client().generics
        // Queues one error response, optionally with a Retry-After header, and returns the
        // exception the next call throws.
        fun failure(code: Int, retryAfter: String? = null): LinkitApiException {
            val response = MockResponse().setResponseCode(code).setBody("""{"message":"m$code"}""")
            retryAfter?.let { response.setHeader("Retry-After", it) }
            server.enqueue(response)
            return assertFailsWith<LinkitApiException> { generics.getByIdBlocking("x") }
        }
        assertIs<LinkitAuthenticationException>(failure(401)).also { assertEquals("m401", it.message) }
        assertIs<LinkitAuthorizationException>(failure(403))
        assertIs<LinkitNotFoundException>(failure(404))
        assertIs<LinkitConflictException>(failure(409))
        // A Retry-After of "7" seconds becomes 7000 ms; without the header, the wait is 5000 ms.
        assertEquals(7000, assertIs<LinkitRateLimitException>(failure(429, "7")).retryAfterMs)
        assertEquals(5000, assertIs<LinkitRateLimitException>(failure(429)).retryAfterMs)
        assertEquals(502, assertIs<LinkitServerException>(failure(502)).statusCode)
        // 418 has no dedicated type, but the base exception still keeps the status.
        assertEquals(418, failure(418).statusCode)
    }

    @Test
    fun `a GET is retried after a 503 while a POST fails at once`() {
        val generics = client(maxRetries = 2).generics
        answer(503)
        answer(200, """{"id":"g1"}""")
        // The GET fails once with 503 and then succeeds on the retry, making 2 requests in all.
        assertEquals("g1", generics.getByIdBlocking("g1").id)
        assertEquals(2, server.requestCount)

        answer(503)
        answer(200, """{"id":"g2"}""")
        // The POST is not retried. It fails on its single 503, making the count 3, and the queued
        // 200 is left unused.
        assertFailsWith<LinkitServerException> { generics.createBlocking(GenericRequest("x")) }
        assertEquals(3, server.requestCount)
    }

    @Test
    fun `the breaker counts server failures, not client errors, and then refuses calls without sending them`() {
        val client = client(threshold = 2)
        answer(404)
        answer(401)
        answer(200, """{"id":"b"}""")
        // 404 and 401 do not count as breaker failures, and the 200 that follows succeeds.
        assertFailsWith<LinkitNotFoundException> { client.brands.getByIdBlocking("b") }
        assertFailsWith<LinkitAuthenticationException> { client.customers.getByIdBlocking("c") }
        assertEquals("b", client.brands.getByIdBlocking("b").id)
        answer(500)
        answer(500)
        // Two 500s reach the threshold of 2 and open the breaker.
        repeat(2) { assertFailsWith<LinkitServerException> { client.brands.getByIdBlocking("b") } }
        // The customers call is refused with status 503 without being sent. The server saw 5
        // requests: 404, 401, 200, 500 and 500.
        val e = assertFailsWith<LinkitServerException> { client.customers.getByIdBlocking("c") }
        assertEquals(503, e.statusCode)
        assertEquals(5, server.requestCount)
    }
}
