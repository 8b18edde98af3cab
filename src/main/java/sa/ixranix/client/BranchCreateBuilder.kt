/*
 * Collects branch fields through chained setters, each of which mutates this builder and returns
 * it, then turns them into a checked request. build() copies the current fields into a
 * BranchRequest and runs that request's own validate(). If any messages come back, it throws
 * LinkitValidationException, with every message wrapped as a ValidationError under the field name
 * "branch". Otherwise it returns the request.
 */
package sa.ixranix.client

import sa.ixranix.exceptions.LinkitValidationException
import sa.ixranix.exceptions.ValidationError
import sa.ixranix.models.BranchRequest
import sa.ixranix.models.BranchStatus
import sa.ixranix.models.Location
import sa.ixranix.models.WorkingHours

/**
 * Builds a [BranchRequest] with validation.
 */
class BranchCreateBuilder {
    /**
     * ivId and both names start as empty strings rather than null, so unset values still reach
     * validate() as strings.
     */
    private var ivId = ""
    private var nameEn = ""
    private var nameAr = ""
    private var location: Location? = null
    private var status: BranchStatus? = null
    /**
     * Defaults to true, so a branch built without withActive is requested as active.
     */
    private var active = true
    private var email: String? = null
    private var workingHours: WorkingHours? = null
    /**
     * Stays null until the first withVendorId call, so a request with no vendors carries null
     * rather than an empty map.
     */
    private var vendorIds: Map<String, String>? = null
    private var isPrimary: Boolean? = null

    fun withIvId(v: String): BranchCreateBuilder { ivId = v; return this }
    fun withNameEn(v: String): BranchCreateBuilder { nameEn = v; return this }
    fun withNameAr(v: String): BranchCreateBuilder { nameAr = v; return this }
    fun withLocation(lat: Double, lon: Double, city: String? = null): BranchCreateBuilder {
        location = Location(lat, lon, city); return this
    }
    fun withWorkingHours(v: WorkingHours): BranchCreateBuilder { workingHours = v; return this }
    /**
     * Each call builds a new map, and a repeated vendor key replaces the earlier id; for example,
     * ("a","1") then ("a","2") leaves {a=2}.
     */
    fun withVendorId(vendor: String, id: String): BranchCreateBuilder {
        val current = vendorIds ?: emptyMap()
        vendorIds = current + (vendor to id)
        return this
    }
    /**
     * Calling with no argument marks the branch primary; if never called, isPrimary stays null.
     */
    fun withPrimary(v: Boolean = true): BranchCreateBuilder { isPrimary = v; return this }
    fun withStatus(v: BranchStatus): BranchCreateBuilder { status = v; return this }
    fun withActive(v: Boolean): BranchCreateBuilder { active = v; return this }
    fun withEmail(v: String): BranchCreateBuilder { email = v; return this }

    fun build(): BranchRequest {
        val req = BranchRequest(
            ivId = ivId,
            nameEn = nameEn,
            nameAr = nameAr,
            location = location,
            status = status,
            active = active,
            isPrimary = isPrimary,
            email = email,
            workingHours = workingHours,
            vendorIds = vendorIds,
        )
        // All checking lives in BranchRequest.validate(); the setters accept any value.
        val errors = req.validate()
        if (errors.isNotEmpty()) {
            // Builder state is left unchanged, so a caller can correct a field and call build()
            // again.
            throw LinkitValidationException(
                "Invalid branch request",
                errors.map { ValidationError("branch", it) },
            )
        }
        return req
    }
}
