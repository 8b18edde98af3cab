/*
 * Builds a SkuStockUpdateRequest from chainable setters, checking both identifiers before
 * construction; quantity and availability stay null when unset.
 */
package sa.ixranix.client

import sa.ixranix.models.SkuStockUpdateRequest

/** Fluent builder for creating a [SkuStockUpdateRequest]. */
class SkuStockUpdateBuilder {
    private var ivId = ""
    private var branchIvId = ""
    private var qty: Double? = null
    private var available: Boolean? = null

    fun withIvId(v: String) = apply { ivId = v }
    fun inBranch(v: String) = apply { branchIvId = v }
    fun withQty(v: Double) = apply { qty = v }
    fun withAvailable(v: Boolean) = apply { available = v }

    fun build(): SkuStockUpdateRequest {
        // require throws IllegalArgumentException, not the validation exception used for SKU
        // creation; an id of only spaces also fails.
        require(ivId.isNotBlank()) { "iv_id is required" }
        require(branchIvId.isNotBlank()) { "branch_iv_id is required" }
        return SkuStockUpdateRequest(ivId = ivId, branchIvId = branchIvId, qty = qty, available = available)
    }
}
