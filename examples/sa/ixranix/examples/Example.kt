/*
 * Runs the client end to end against a live server. It creates a brand, a category, a product tied
 * to both and a SKU of that product, feeding each step the ids from the one before. It then lists
 * the brand's products, and finally signs a webhook body itself and parses it back with the same
 * secret.
 */
package sa.ixranix.examples

import sa.ixranix.client.LinkitClient
import sa.ixranix.client.LinkitConfiguration
import sa.ixranix.client.ProductCreateBuilder
import sa.ixranix.client.SkuCreateBuilder
import sa.ixranix.models.BrandRequest
import sa.ixranix.models.CategoryRequest
import sa.ixranix.models.ProductListRequest
import sa.ixranix.webhooks.LinkitWebhook

/**
 * Example: creates a brand, a category, a product and a SKU, lists the products, and verifies a
 * webhook delivery it signed. Arguments: the API's base URL and a bearer token.
 */
fun main(args: Array<String>) {
    // Missing arguments fall back to a local address and a fixed token.
    val client = LinkitClient(
        LinkitConfiguration(baseUrl = args.getOrElse(0) { "http://127.0.0.1:8080" }, jwtToken = args.getOrElse(1) { "stub-token" })
    )
    // The millisecond clock makes the product and SKU ivIds differ between runs; the tests show
    // that creating a product with a reused ivId is refused with a conflict.
    val suffix = System.currentTimeMillis().toString()

    val brand = client.brands.createBlocking(BrandRequest(nameEn = "Acme"))
    println("brand:    $brand")
    val category = client.categories.createBlocking(CategoryRequest(nameEn = "Tea"))
    println("category: $category")

    val product = client.products.createBlocking(
        ProductCreateBuilder().withIvId("P-$suffix").withNameEn("Green tea").withBrandId(brand.id)
            .withCategoryId(category.id).withAveragePrice(12.5).withEnabled(true).build()
    )
    println("product:  ${product.ivId} ${product.nameEn} brand=${product.brandId} category=${product.categoryId}")

    val sku = client.skus.createBlocking(
        SkuCreateBuilder().withIvId("S-$suffix").inBranch("BR-1").forProduct(product.ivId)
            .withBarcode("12345678").withPrice(12.5).withQty(40.0).build()
    )
    println("sku:      ${sku.ivId} product=${sku.productIvId} qty=${sku.qty} price=${sku.price}")

    val page = client.products.listBlocking(ProductListRequest(brandId = brand.id))
    println("products of brand ${brand.id}: ${page.data.map { it.ivId }} (total ${page.total})")

    val secret = "whqyu_JEfgdODqCU8eFNOqJVL="
    val body = """{"id":"evt_1","type":"order.created","order_id":"o-1"}""".toByteArray()
    // Whole seconds. The same value, id and body go into both the headers and sign, so parse
    // checks exactly the delivery that was signed.
    val now = System.currentTimeMillis() / 1000
    val headers = mapOf(
        "webhook-id" to "msg_1",
        "webhook-timestamp" to now.toString(),
        "webhook-signature" to LinkitWebhook.sign(secret, "msg_1", now, body),
    )
    println("webhook:  verified ${LinkitWebhook.parse(secret, headers, body).type}")
    // Ends the process at once with status 0, without waiting on any threads still running.
    System.exit(0)
}
