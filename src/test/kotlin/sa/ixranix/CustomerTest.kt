/*
 * Exercises the customer service against the server that StubTest provides. The first test covers
 * a customer's whole life: conflict on a reused email, reads, update, status and page filters,
 * search, lookups by email and phone, and deletion. The second test covers addresses and groups
 * the same way, including not-found on a repeated delete and on an unknown customer.
 */
package sa.ixranix

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import sa.ixranix.exceptions.LinkitConflictException
import sa.ixranix.exceptions.LinkitNotFoundException
import sa.ixranix.models.AddressRequest
import sa.ixranix.models.CustomerGroupRequest
import sa.ixranix.models.CustomerRequest
import sa.ixranix.models.PaginationParams

/** Customers, their addresses and groups, through LinkitClient against the stand-in server. */
class CustomerTest : StubTest() {
    /**
     * Taken once from the client that StubTest builds, and used by both tests.
     */
    private val customers = client.customers

    @Test
    fun `customers are created, read, updated, listed, searched, looked up and deleted`() = runBlocking<Unit> {
        // The phone number is stored with spaces, brackets and a dash; a later lookup uses bare
        // digits.
        val ana = customers.createBlocking(CustomerRequest("Ana", "Li", "ana@shop.sa", "+966 (50) 123-4567", status = "active"))
        val omar = customers.create(CustomerRequest("Omar", "Saleh", "omar@shop.sa", "0551112222", status = "inactive"))
        // A second customer with Ana's email is refused with a conflict, whatever the other fields
        // say.
        assertFailsWith<LinkitConflictException> { customers.create(CustomerRequest("Ana", "Again", "ana@shop.sa")) }

        // fullName is expected to join first and last name, "Ana" and "Li", with a space.
        assertEquals("Ana Li", customers.getByIdBlocking(ana.id).fullName)
        assertEquals("ana@shop.sa", customers.get(ana.id).email)
        assertEquals("Lee", customers.updateBlocking(ana.id, CustomerRequest("Ana", "Lee", "ana@shop.sa", "+966 (50) 123-4567", status = "active")).lastName)

        assertEquals(listOf(omar.id), customers.listBlocking(status = "inactive").data.map { it.id })
        // One customer per page out of two gives count 1 and hasNext true.
        val firstPage = customers.listBlocking(limit = 1)
        assertEquals(1, firstPage.count)
        assertTrue(firstPage.hasNext)
        // Page 2 at limit 1 holds Omar, the second customer created.
        assertEquals(listOf(omar.id), customers.list(PaginationParams(page = 2, limit = 1)).data.map { it.id })
        assertEquals(2, customers.list("biz-1", perPage = 5).count)
        assertEquals(listOf(omar.id), customers.searchBlocking("saleh").data.map { it.id })

        // The upper-case email still finds Ana.
        assertEquals(ana.id, customers.lookupByEmailBlocking("ANA@shop.sa").id)
        // The digits "966501234567" match "+966 (50) 123-4567" once its formatting is ignored.
        assertEquals(ana.id, customers.lookupByPhoneBlocking("966501234567").id)
        assertFailsWith<LinkitNotFoundException> { customers.lookupByPhone("000") }

        customers.deleteByIdBlocking(ana.id)
        customers.delete(omar.id)
        assertFailsWith<LinkitNotFoundException> { customers.getById(ana.id) }
        // Both delete variants have run, so the list is empty.
        assertEquals(0, customers.listBlocking().count)
    }

    @Test
    fun `addresses and customer groups are added, changed and removed`() = runBlocking<Unit> {
        val ana = customers.create(CustomerRequest("Ana", "Li", "ana@shop.sa"))
        val home = customers.createAddressBlocking(ana.id, AddressRequest(label = "Home", street = "King Fahd Rd", city = "Riyadh", country = "SA"))
        assertEquals(ana.id, home.customerId)
        val moved = customers.updateAddressBlocking(ana.id, home.id, AddressRequest(label = "Home", street = "Tahlia St", city = "Jeddah", country = "SA"))
        assertEquals("Jeddah", moved.city)
        customers.deleteAddressBlocking(ana.id, home.id)
        // Deleting the same address twice gives not found the second time.
        assertFailsWith<LinkitNotFoundException> { customers.deleteAddress(ana.id, home.id) }
        // An address for an unknown customer id is refused with not found.
        assertFailsWith<LinkitNotFoundException> { customers.createAddress("nobody", AddressRequest(street = "x")) }

        val vip = customers.createGroupBlocking(CustomerGroupRequest("VIP", "Top buyers", businessId = "biz-1"))
        customers.createGroup(CustomerGroupRequest("Staff", businessId = "biz-2"))
        // Filtering by "biz-1" leaves VIP out of the two groups.
        assertEquals(listOf("VIP"), customers.listGroups("biz-1").data.map { it.name })
        assertEquals("Very important", customers.updateGroupBlocking(vip.id, CustomerGroupRequest("VIP", "Very important", "biz-1")).description)
        assertEquals("Very important", customers.getGroup(vip.id).description)
        customers.deleteGroupBlocking(vip.id)
        assertFailsWith<LinkitNotFoundException> { customers.getGroup(vip.id) }
    }
}
