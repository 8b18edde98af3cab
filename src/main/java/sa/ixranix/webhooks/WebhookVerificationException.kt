/*
 * Thrown by LinkitWebhook.verify, and so by parse, when a delivery fails verification.
 */
package sa.ixranix.webhooks

/**
 * The message names the failed check: bad timestamp, outside tolerance, or no matching signature.
 */
class WebhookVerificationException(message: String) : Exception(message)
