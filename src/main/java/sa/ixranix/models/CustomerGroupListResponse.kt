/*
 * A page of customer groups; absent JSON keys decode as an empty list, count 0 and no next page.
 */
package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CustomerGroupListResponse(
    @SerialName("data")
    val data: List<CustomerGroup> = emptyList(),
    @SerialName("count")
    val count: Int = 0,
    @SerialName("hasNext")
    val hasNext: Boolean = false
)
