package sa.ixranix

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import sa.ixranix.client.BranchCreateBuilder
import sa.ixranix.client.ProductCreateBuilder
import sa.ixranix.client.SkuCreateBuilder
import sa.ixranix.client.SkuStockUpdateBuilder
import sa.ixranix.exceptions.LinkitValidationException
import sa.ixranix.models.Customer
import sa.ixranix.models.DaySchedule
import sa.ixranix.models.DayTimeWindow
import sa.ixranix.models.Location

/**
 * Checks the request builders and the models' validate methods with no server. Each test lists the
 * exact messages expected, in order, and then shows the nearest input that passes. The builders
 * gather all broken rules into one LinkitValidationException instead of stopping at the first.
 */
class ValidationRulesTest {

    /**
     * Returns the messages of the validation errors that block throws. Any other outcome fails the
     * test.
     */
    private fun messages(block: () -> Unit): List<String> =
        assertFailsWith<LinkitValidationException> { block() }.validationErrors.map { it.message }

    @Test
    fun `product builder refuses every broken rule and passes a valid request`() {
        val errors = messages {
            // No iv_id, a 501-character English name, a negative price and a buffer of 100.5 each
            // break one rule.
            ProductCreateBuilder().withAveragePrice(-1.0).withBuffer(100.5).withNameEn("x".repeat(501)).build()
        }
        assertEquals(
            listOf("iv_id is required", "name_en cannot exceed 500 characters",
                "average_price cannot be negative", "buffer must be between 0 and 100"),
            errors,
        )
        // 0.0 and 100.0 pass, so the price and buffer bounds are inclusive.
        val ok = ProductCreateBuilder().withIvId("P-1").withAveragePrice(0.0).withBuffer(100.0).build()
        assertEquals("P-1", ok.ivId)
    }

    @Test
    fun `sku builder refuses missing ids, bad quantities and barcode length`() {
        val errors = messages {
            // qty 5 above maxQty 4 breaks the quantity rule, and a 5-digit barcode matches none of
            // the allowed lengths.
            SkuCreateBuilder().withPrice(-2.0).withQty(5.0).withMaxQty(4.0).withBuffer(-1.0).withBarcode("12345").build()
        }
        assertEquals(
            listOf("iv_id is required", "branch_iv_id is required", "product_iv_id is required",
                "Price cannot be negative", "Max quantity cannot be less than current quantity",
                "Buffer cannot be negative", "Barcode must be 8, 12, 13, or 14 digits"),
            errors,
        )
        val ok = SkuCreateBuilder().withIvId("S").inBranch("B").forProduct("P").withGtin("1").withBarcode("12345678").build()
        // With both a GTIN and a barcode set, the barcode is expected to win.
        assertEquals("12345678", ok.getEffectiveBarcode())
    }

    @Test
    fun `stock update builder requires both ids`() {
        // A missing id makes this builder throw IllegalArgumentException, not a validation
        // exception.
        assertFailsWith<IllegalArgumentException> { SkuStockUpdateBuilder().inBranch("B").build() }
        assertFailsWith<IllegalArgumentException> { SkuStockUpdateBuilder().withIvId("S").build() }
        assertEquals(3.0, SkuStockUpdateBuilder().withIvId("S").inBranch("B").withQty(3.0).build().qty)
    }

    @Test
    fun `branch builder refuses missing names and a bad location, and sends the email`() {
        // 91 and 181 are each one past their bound.
        val errors = messages { BranchCreateBuilder().withIvId("BR").withLocation(91.0, 181.0).build() }
        assertEquals(
            listOf("name_en is required", "name_ar is required",
                "Latitude must be between -90 and 90", "Longitude must be between -180 and 180"),
            errors,
        )
        val ok = BranchCreateBuilder().withIvId("BR").withNameEn("Main").withNameAr("Ra'isi")
            .withLocation(90.0, -180.0).withEmail("b@x.sa").build()
        assertEquals("b@x.sa", ok.email)
        // active is expected to default to true.
        assertEquals(true, ok.active)
    }

    @Test
    fun `day schedule checks time format and required times`() {
        assertTrue(DaySchedule(open = "09:00", close = "23:59").validate().isEmpty())
        // 24:00 is out of range, while 23:59 above passes.
        assertEquals(listOf("Invalid open time: 24:00"), DaySchedule(open = "24:00", close = "10:00").validate())
        assertEquals(listOf("Both open and close times required when not closed"), DaySchedule(open = "09:00").validate())
        // A closed day needs no times, and a list of periods is enough without open and close.
        assertTrue(DaySchedule(closed = true).validate().isEmpty())
        assertTrue(DaySchedule(periods = listOf(DayTimeWindow("08:00", "12:00"))).validate().isEmpty())
        // Even with closed = true, close is still checked for its format.
        assertEquals(listOf("Invalid close time: 9pm"), DaySchedule(open = "09:00", close = "9pm", closed = true).validate())
    }

    @Test
    fun `location bounds are inclusive`() {
        assertTrue(Location(-90.0, 180.0).validate().isEmpty())
        // Each coordinate is 0.1 past its bound, giving one message apiece.
        assertEquals(2, Location(-90.1, 180.1).validate().size)
    }

    @Test
    fun `customer validation names each broken rule`() {
        val bad = Customer(email = "not-an-email", gender = "robot", status = "asleep")
        assertEquals(
            listOf("First name is required", "Last name is required", "Invalid email format",
                "Gender must be 'male', 'female', 'other', or empty",
                "Status must be 'active', 'inactive', 'pending', 'banned', or empty"),
            bad.validate(),
        )
        // An empty gender and "Active" with a capital both pass, so status is compared ignoring
        // case.
        val good = Customer(firstName = "Ana", lastName = "Li", email = "ana@shop.sa", gender = "", status = "Active")
        assertTrue(good.validate().isEmpty())
    }
}
