package sa.ixranix

import kotlin.test.AfterTest
import sa.ixranix.client.LinkitClient
import sa.ixranix.client.LinkitConfiguration
import sa.ixranix.stubs.StubServer

/** Starts the stand-in API server on a free port for each test, with a client pointed at it. */
abstract class StubTest {
    protected val stub: StubServer = StubServer(0, TOKEN).start()
    protected val client = LinkitClient(LinkitConfiguration(baseUrl = stub.url, jwtToken = TOKEN, maxRetries = 0))

    @AfterTest
    fun stopStub() = stub.stop()

    companion object {
        const val TOKEN = "test-token"
    }
}
