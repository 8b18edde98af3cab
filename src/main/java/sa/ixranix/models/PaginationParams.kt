package sa.ixranix.models

import java.net.URLEncoder

/**
 * Paging and filters for a list call. Null filters are left out of the query string.
 */
data class PaginationParams(
    val page: Int = 1,
    val limit: Int = 50,
    val search: String? = null,
    val status: String? = null,
) {
    /** For example, page 2 with search "a b" gives "page=2&limit=50&search=a+b". */
    fun toQueryString(): String = buildMap {
        put("page", page.toString())
        put("limit", limit.toString())
        search?.let { put("search", it) }
        status?.let { put("status", it) }
    }.entries.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, Charsets.UTF_8)}" }
}
