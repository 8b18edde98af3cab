/*
 * Drives each catalogue service through LinkitClient against the server that StubTest provides.
 * Every test creates its own records, then checks reads, updates, filtered lists, paging and
 * deletion, ending with a not-found read. Blocking and suspend variants are both used, the suspend
 * ones inside runBlocking.
 */
package sa.ixranix

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import sa.ixranix.client.BranchCreateBuilder
import sa.ixranix.client.LinkitClient
import sa.ixranix.client.LinkitConfiguration
import sa.ixranix.client.ProductCreateBuilder
import sa.ixranix.client.SkuCreateBuilder
import sa.ixranix.client.SkuStockUpdateBuilder
import sa.ixranix.exceptions.LinkitAuthenticationException
import sa.ixranix.exceptions.LinkitConflictException
import sa.ixranix.exceptions.LinkitNotFoundException
import sa.ixranix.models.BranchListOptions
import sa.ixranix.models.BranchStatus
import sa.ixranix.models.BrandRequest
import sa.ixranix.models.CategoryRequest
import sa.ixranix.models.DaySchedule
import sa.ixranix.models.GenericRequest
import sa.ixranix.models.OfferBulkRequest
import sa.ixranix.models.OfferRequest
import sa.ixranix.models.OfferStatusUpdate
import sa.ixranix.models.ProductListRequest
import sa.ixranix.models.SkuListRequest
import sa.ixranix.models.WorkingHours

/**
 * The catalogue (products, SKUs, branches, brands, categories, generics and offers), through
 * LinkitClient against the stand-in server.
 */
class CatalogTest : StubTest() {

    /**
     * The health ping must succeed first. A second client with a bad token then gets a 401, which
     * maps to LinkitAuthenticationException.
     */
    @Test
    fun `the client opens against the server, and a wrong token is refused`() {
        assertTrue(client.health.pingBlocking())
        val wrong = LinkitClient(LinkitConfiguration(baseUrl = stub.url, jwtToken = "wrong"))
        assertFailsWith<LinkitAuthenticationException> { wrong.brands.listBlocking() }
    }

    @Test
    fun `products are created, read by iv id, updated, listed with filters and deleted`() {
        val products = client.products
        products.createBlocking(ProductCreateBuilder().withIvId("P-1").withNameEn("Green tea").withBrandId("b1").withEnabled(true).build())
        products.createBlocking(ProductCreateBuilder().withIvId("P-2").withNameEn("Black coffee").withBrandId("b2").build())
        // A duplicate ivId is refused with a conflict, even when the builder sets nothing but the
        // ivId.
        assertFailsWith<LinkitConflictException> { products.createBlocking(ProductCreateBuilder().withIvId("P-1").build()) }

        // Updates are keyed by ivId, and the builder carries the same ivId again in the body.
        val updated = products.updateBlocking("P-1", ProductCreateBuilder().withIvId("P-1").withNameEn("Jasmine tea").withBrandId("b1").withEnabled(true).withAveragePrice(9.0).build())
        assertEquals("Jasmine tea", products.getByIdBlocking("P-1").nameEn)
        assertEquals(9.0, updated.averagePrice)
        // P-2 was built without withEnabled(true), and only P-1 is expected among enabled
        // products.
        assertEquals(listOf("P-1"), products.listBlocking(ProductListRequest(enabled = true)).data.map { it.ivId })
        assertEquals(listOf("P-2"), products.listBlocking(ProductListRequest(brandId = "b2")).data.map { it.ivId })
        // Two products with limit 1 give total 2 and hasNext true.
        val page = products.listBlocking(ProductListRequest(limit = 1))
        assertEquals(2, page.total)
        assertTrue(page.hasNext)

        products.deleteByIdBlocking("P-1")
        assertFailsWith<LinkitNotFoundException> { products.getByIdBlocking("P-1") }
    }

    @Test
    fun `skus are created, read, updated, stocked, listed with filters and deleted`() {
        val skus = client.skus
        // Local helper: both SKUs share product P-1 and differ only in ivId and branch.
        fun sku(iv: String, branch: String) = SkuCreateBuilder().withIvId(iv).inBranch(branch).forProduct("P-1")
        skus.createBlocking(sku("S-1", "BR-1").withQty(2.0).withReorderThreshold(5.0).build())
        skus.createBlocking(sku("S-2", "BR-2").withQty(50.0).withReorderThreshold(5.0).build())

        assertEquals(12.0, skus.updateBlocking("S-1", sku("S-1", "BR-1").withPrice(12.0).build()).price)
        // The stock update drops S-2 from 50.0 to 1.0 and marks it available.
        val stocked = skus.updateStockBlocking("S-2", SkuStockUpdateBuilder().withIvId("S-2").inBranch("BR-2").withQty(1.0).withAvailable(true).build())
        assertEquals(1.0, stocked.qty)
        assertEquals(true, skus.getByIdBlocking("S-2").available)
        // Both SKUs are low stock: S-1 holds 2.0 and S-2 now holds 1.0, each under its threshold
        // of 5.0.
        assertEquals(listOf("S-1", "S-2"), skus.listBlocking(SkuListRequest(lowStock = true)).data.map { it.ivId })
        // S-1 lives in BR-1, so the branch filter leaves only S-2.
        assertEquals(listOf("S-2"), skus.listBlocking(SkuListRequest(branchId = "BR-2", available = true)).data.map { it.ivId })

        skus.deleteByIdBlocking("S-1")
        assertFailsWith<LinkitNotFoundException> { skus.getByIdBlocking("S-1") }
    }

    @Test
    fun `branches are built with location and hours, created, read, updated, listed and deleted`() {
        val branches = client.branches
        // Monday has hours and Friday is closed; the five days left null are not sent.
        val hours = WorkingHours(monday = DaySchedule("09:00", "22:00"), friday = DaySchedule(closed = true))
        val created = branches.createBlocking(
            BranchCreateBuilder().withIvId("BR-1").withNameEn("Olaya").withNameAr("Al Olaya").withLocation(24.69, 46.68, "Riyadh")
                .withWorkingHours(hours).withStatus(BranchStatus.PUBLISHED).withEmail("olaya@shop.sa").build()
        )
        // create returns a wrapper whose data is nullable, hence the safe call.
        assertEquals("BR-1", created.data?.ivId)
        // BR-2 has a location without a city and is created inactive.
        branches.createBlocking(BranchCreateBuilder().withIvId("BR-2").withNameEn("Jeddah").withNameAr("Jeddah")
            .withLocation(21.54, 39.17).withActive(false).build())

        val read = branches.getByIdBlocking("BR-1")
        // Data-class equality shows the working hours come back unchanged.
        assertEquals(hours, read.workingHours)
        assertEquals("Riyadh", read.location?.city)
        assertEquals("olaya@shop.sa", read.email)
        val update = branches.updateBlocking("BR-1", BranchCreateBuilder().withIvId("BR-1").withNameEn("Olaya Mall").withNameAr("Al Olaya")
            .withLocation(24.69, 46.68, "Riyadh").build())
        assertEquals("Olaya Mall", update.data?.nameEn)

        // BR-2 was created with withActive(false), so only BR-1 is active.
        assertEquals(listOf("BR-1"), branches.listBlocking(BranchListOptions(active = true)).branches.map { it.ivId })
        // BR-1 at 24.69, 46.68 is about 2 km from the point 24.7, 46.7, well inside 20 km. BR-2
        // near Jeddah lies hundreds of kilometres away.
        assertEquals(listOf("BR-1"), branches.listBlocking(BranchListOptions(nearLat = 24.7, nearLon = 46.7, radiusKm = 20.0)).branches.map { it.ivId })
        // Two branches at one per page give totalPages 2, and page 2 has a previous page.
        val page = branches.listBlocking(BranchListOptions(limit = 1, page = 2))
        assertEquals(2, page.pagination?.totalPages)
        assertTrue(page.pagination!!.hasPrev)

        branches.deleteByIdBlocking("BR-1")
        assertFailsWith<LinkitNotFoundException> { branches.getByIdBlocking("BR-1") }
    }

    @Test
    fun `brands, categories and generics go through create, read, update, list and delete`() = runBlocking<Unit> {
        val brand = client.brands.create(BrandRequest(nameEn = "Acme"))
        client.brands.create(BrandRequest(nameEn = "Zenith"))
        assertEquals("Acme Co", client.brands.update(brand.id, BrandRequest(nameEn = "Acme Co")).nameEn)
        // The lower-case search "acme" must still match "Acme Co", and must not match Zenith.
        assertEquals(listOf("Acme Co"), client.brands.list(search = "acme").data.map { it.nameEn })
        client.brands.deleteById(brand.id)
        assertFailsWith<LinkitNotFoundException> { client.brands.getById(brand.id) }

        val food = client.categories.create(CategoryRequest(nameEn = "Food"))
        val tea = client.categories.create(CategoryRequest(nameEn = "Tea", parentId = food.id))
        assertEquals(food.id, client.categories.getById(tea.id).parentId)
        assertEquals(listOf("Tea"), client.categories.list(parentId = food.id).data.map { it.nameEn })
        assertEquals("Herbal tea", client.categories.update(tea.id, CategoryRequest(nameEn = "Herbal tea", parentId = food.id)).nameEn)
        client.categories.deleteById(tea.id)
        // After Tea is deleted, only Food remains, so totalCount is 1.
        assertEquals(1, client.categories.list().totalCount)

        val generic = client.generics.create(GenericRequest(nameEn = "Paracetamol"))
        assertEquals("Paracetamol", client.generics.getById(generic.id).nameEn)
        assertEquals("Ibuprofen", client.generics.update(generic.id, GenericRequest(nameEn = "Ibuprofen")).nameEn)
        assertEquals(listOf(generic.id), client.generics.list(limit = 10).data.map { it.id })
        client.generics.deleteById(generic.id)
        assertFailsWith<LinkitNotFoundException> { client.generics.getById(generic.id) }
    }

    @Test
    fun `offers are created, changed, listed with filters, bulk upserted and deleted`() {
        val offers = client.offers
        // status "active" is what makes isActive true on the first read.
        val request = OfferRequest(name = "Ramadan 10%", offerType = "percentage", status = "active", discountValue = 10.0, remoteOfferId = "r-1")
        val id = offers.createBlocking(request).data.id
        assertEquals(true, offers.getByIdBlocking(id).isActive)
        offers.updateBlocking(id, request.copy(name = "Ramadan 15%", discountValue = 15.0))
        // Pausing the offer turns isActive false.
        offers.updateStatusBlocking(id, OfferStatusUpdate(status = "paused"))
        val read = offers.getByIdBlocking(id)
        assertEquals("Ramadan 15%", read.name)
        assertEquals("paused", read.status)
        assertEquals(false, read.isActive)

        // Three offers go in. The second has an empty name and is expected to fail.
        val bulk = offers.bulkUpsertBlocking(OfferBulkRequest(listOf(
            request.copy(name = "Ramadan 20%"),
            OfferRequest(name = "", remoteOfferId = "r-bad"),
            OfferRequest(name = "Bundle", offerType = "bxgy", status = "active"),
        ))).data
        // Two offers succeed, and the single error points at index 1 and the failing offer's
        // remoteOfferId.
        assertEquals(2, bulk.processed)
        assertEquals(listOf(1), bulk.errors.map { it.index })
        assertEquals("r-bad", bulk.errors.single().offerId)
        // The first item reuses remoteOfferId "r-1", so the upsert is expected to update the
        // existing offer rather than add one.
        assertEquals(id, bulk.offerIds.first())
        assertEquals("Ramadan 20%", offers.getByIdBlocking(id).name)

        assertEquals(listOf("Bundle"), offers.listBlocking(offerType = "bxgy").offers.map { it.name })
        // The bulk item reset the paused offer's status to active, so it counts as active again
        // alongside Bundle, giving 2.
        assertEquals(2, runBlocking { offers.list(isActive = true) }.pagination.totalItems)
        offers.deleteByIdBlocking(id)
        assertFailsWith<LinkitNotFoundException> { offers.getByIdBlocking(id) }
    }
}
