/*
 * Builds every API service from one validated configuration. The constructor checks the
 * configuration first. It then makes a single OkHttp client, Json, circuit breaker, retry policy
 * and limiter, and passes those same six objects to each service. Breaker state and the
 * concurrency cap are therefore shared, so failures through one service can open the breaker for
 * calls made through another.
 */
package sa.ixranix.client

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import sa.ixranix.exceptions.LinkitValidationException
import sa.ixranix.exceptions.ValidationError
import sa.ixranix.resilience.CircuitBreaker
import sa.ixranix.resilience.RateLimiter
import sa.ixranix.resilience.RetryPolicy
import sa.ixranix.services.BranchService
import sa.ixranix.services.BrandService
import sa.ixranix.services.CategoryService
import sa.ixranix.services.CustomerService
import sa.ixranix.services.GenericService
import sa.ixranix.services.HealthService
import sa.ixranix.services.IntegrationService
import sa.ixranix.services.OfferService
import sa.ixranix.services.OrderService
import sa.ixranix.services.ProductService
import sa.ixranix.services.PublicApiService
import sa.ixranix.services.QueueService
import sa.ixranix.services.SkuService

/**
 * The library's entry point: made from a [LinkitConfiguration], it hands out every service.
 *
 * All services share one HTTP client (which sends the bearer token and user agent), one Json, and
 * one circuit breaker, retry policy and concurrency limiter.
 *
 * @throws LinkitValidationException when the configuration is invalid, with every problem listed.
 */
class LinkitClient(val configuration: LinkitConfiguration) {

    /**
     * This init block stands above the property initializers, and Kotlin runs them in textual
     * order, so a bad configuration throws before any HTTP client or service is built.
     */
    init {
        val errors = configuration.validate()
        if (errors.isNotEmpty()) {
            // Each message from validate becomes one ValidationError under the field
            // "configuration", kept in validate's order.
            throw LinkitValidationException(
                "Invalid configuration",
                errors.map { ValidationError("configuration", it) },
            )
        }
    }

    /**
     * callTimeout bounds the whole call, body included. The interceptor uses header(), which
     * replaces any value already set, so every request carries this token and user agent.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(configuration.timeoutMs, TimeUnit.MILLISECONDS)
        .addInterceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("Authorization", "Bearer ${configuration.jwtToken}")
                    .header("User-Agent", configuration.userAgent)
                    .build()
            )
        }
        .build()

    /**
     * ignoreUnknownKeys lets a response with fields the models lack still decode; isLenient
     * accepts JSON that is not strictly formed.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * A single breaker for all services, which the client tests rely on: two server failures
     * through brands lead to a refused customers call.
     */
    private val cb = CircuitBreaker(
        failureThreshold = configuration.circuitBreakerThreshold,
        recoveryTimeoutMs = configuration.circuitBreakerRecoveryMs,
    )

    private val retry = RetryPolicy(
        maxRetries = configuration.maxRetries,
        baseDelayMs = configuration.retryBaseDelayMs,
        maxDelayMs = configuration.retryMaxDelayMs,
    )

    private val rate = RateLimiter(configuration.maxConcurrentRequests)

    private val baseUrl = configuration.baseUrl

    /**
     * Every service below is built from the same six shared objects.
     */
    val customers = CustomerService(http, baseUrl, json, cb, retry, rate)
    val products = ProductService(http, baseUrl, json, cb, retry, rate)
    val skus = SkuService(http, baseUrl, json, cb, retry, rate)
    val branches = BranchService(http, baseUrl, json, cb, retry, rate)
    val brands = BrandService(http, baseUrl, json, cb, retry, rate)
    val categories = CategoryService(http, baseUrl, json, cb, retry, rate)
    val offers = OfferService(http, baseUrl, json, cb, retry, rate)
    val orders = OrderService(http, baseUrl, json, cb, retry, rate)
    val generics = GenericService(http, baseUrl, json, cb, retry, rate)
    val integrations = IntegrationService(http, baseUrl, json, cb, retry, rate)
    val queue = QueueService(http, baseUrl, json, cb, retry, rate)
    val health = HealthService(http, baseUrl, json, cb, retry, rate)
    val publicApi = PublicApiService(http, baseUrl, json, cb, retry, rate)
}
