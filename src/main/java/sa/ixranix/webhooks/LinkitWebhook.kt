package sa.ixranix.webhooks

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import sa.ixranix.models.OrderEvent

object LinkitWebhook {

    /** The default replay window: five minutes, in seconds. */
    const val TOLERANCE_SECONDS: Long = 300

    /**
     * Unknown event fields are ignored rather than rejected.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    private val TIMESTAMP = Regex("-?[0-9]{1,19}")

    /**
     * Computes the `v1,<base64>` signature value for [body].
     *
     * Headers map is not needed here — pass the raw body bytes.
     */
    @JvmStatic
    fun sign(secret: String, msgId: String, timestamp: Long, body: ByteArray): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(decodeKey(secret), "HmacSHA256"))
        // Signed content is "<msgId>.<timestamp>.<body>" built from the parsed number, so a
        // timestamp header of " 0042" signs as "42".
        mac.update("$msgId.$timestamp.".toByteArray(Charsets.UTF_8))
        val digest = mac.doFinal(body)
        val b64 = Base64.getEncoder().encodeToString(digest)
        return "v1,$b64"
    }

    /**
     * Verifies the [headers] and raw [body] of an incoming delivery.
     *
     * Throws [WebhookVerificationException] if the timestamp is not a number,
     * falls outside the [toleranceSeconds] replay window, or no signature matches.
     *
     * @param secret the `whsec_<base64>` secret used to sign this endpoint.
     * @param headers HTTP headers; matched case-insensitively.
     * @param body the exact raw bytes of the request body.
     * @param nowEpochSeconds wall-clock seconds; defaults to the current time.
     * @param toleranceSeconds replay window in seconds; a negative value rejects every delivery.
     */
    @JvmStatic
    @JvmOverloads
    fun verify(
        secret: String,
        headers: Map<String, String>,
        body: ByteArray,
        nowEpochSeconds: Long = System.currentTimeMillis() / 1000,
        toleranceSeconds: Long = TOLERANCE_SECONDS,
    ) {
        val msgId = headerValue(headers, "webhook-id")
        val tsStr = headerValue(headers, "webhook-timestamp")
        // After trimming, only an optional minus and 1 to 19 digits pass, so "+5" or "1e3" fail;
        // 19-digit values above Long.MAX_VALUE still fail in toLongOrNull.
        val timestamp = tsStr.trim().takeIf { TIMESTAMP.matches(it) }?.toLongOrNull()
            ?: throw WebhookVerificationException("webhook-timestamp is not a number")

        // The skew is an unsigned distance, so it is compared unsigned as well.
        if (toleranceSeconds < 0 ||
            java.lang.Long.compareUnsigned(skew(nowEpochSeconds, timestamp), toleranceSeconds) > 0
        ) {
            throw WebhookVerificationException("webhook-timestamp is outside the tolerance")
        }

        val expected = sign(secret, msgId, timestamp, body)
        val signature = headerValue(headers, "webhook-signature")
        // The header may hold several space-separated signatures, and any one match accepts the
        // delivery. Repeated spaces yield no empty candidates.
        val matched = signature.split(' ').filter { it.isNotEmpty() }.any { candidate ->
            MessageDigest.isEqual(
                expected.toByteArray(Charsets.UTF_8),
                candidate.toByteArray(Charsets.UTF_8),
            )
        }
        if (!matched) throw WebhookVerificationException("no webhook-signature matched")
    }

    /**
     * Subtraction can overflow, so callers read the result as unsigned. Example: a = 0, b =
     * Long.MIN_VALUE gives Long.MIN_VALUE, which is 2^63 unsigned, the true distance.
     */
    private fun skew(a: Long, b: Long): Long = if (a >= b) a - b else b - a

    /**
     * Verifies an incoming delivery and decodes its [OrderEvent] payload.
     *
     * @throws WebhookVerificationException if the signature or timestamp is invalid.
     * @throws kotlinx.serialization.SerializationException if the body is not a valid event.
     */
    @JvmStatic
    @JvmOverloads
    fun parse(
        secret: String,
        headers: Map<String, String>,
        body: ByteArray,
        nowEpochSeconds: Long = System.currentTimeMillis() / 1000,
    ): OrderEvent {
        // The body is decoded only after verification succeeds, using the default tolerance.
        verify(secret, headers, body, nowEpochSeconds)
        return json.decodeFromString<OrderEvent>(String(body, Charsets.UTF_8))
    }

    private fun decodeKey(secret: String): ByteArray {
        val stripped = secret.removePrefix("whsec_")
        // If the remainder is not valid Base64, its UTF-8 bytes become the key instead.
        return try {
            Base64.getDecoder().decode(stripped)
        } catch (e: IllegalArgumentException) {
            stripped.toByteArray(Charsets.UTF_8)
        }
    }

    /** Case-insensitive header lookup. */
    private fun headerValue(headers: Map<String, String>, name: String): String =
        headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value ?: ""
}
