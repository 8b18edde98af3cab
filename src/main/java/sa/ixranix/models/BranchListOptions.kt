/*
 * Collects optional branch-listing filters and turns them into a string map of query parameters;
 * fields left null are skipped, so an all-default instance yields an empty map.
 */
package sa.ixranix.models

data class BranchListOptions(
    val page: Int? = null,
    val limit: Int? = null,
    val sort: String? = null,
    val active: Boolean? = null,
    val status: BranchStatus? = null,
    val search: String? = null,
    val nearLat: Double? = null,
    val nearLon: Double? = null,
    val radiusKm: Double? = null,
) {
    fun toQuery(): Map<String, String> = buildMap {
        page?.let { put("page", it.toString()) }
        limit?.let { put("limit", it.toString()) }
        sort?.let { put("sort", it) }
        active?.let { put("active", it.toString()) }
        status?.let { put("status", it.value) }
        search?.let { put("search", it) }
        // Coordinate and radius keys are snake_case, and doubles use Kotlin's toString, so 24.5
        // becomes "24.5".
        nearLat?.let { put("near_lat", it.toString()) }
        nearLon?.let { put("near_lon", it.toString()) }
        radiusKm?.let { put("radius_km", it.toString()) }
    }
}
