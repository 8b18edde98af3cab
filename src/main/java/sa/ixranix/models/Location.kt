/*
 * Serializable coordinate pair with an optional city, defaulting to 0,0.
 */
package sa.ixranix.models

import kotlinx.serialization.Serializable

@Serializable
data class Location(
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val city: String? = null
) {
    /**
     * An empty result means the location is valid; the bounds are inclusive, so 90 and -180 pass.
     */
    fun validate(): List<String> = buildList {
        if (lat < -90 || lat > 90) add("Latitude must be between -90 and 90")
        if (lon < -180 || lon > 180) add("Longitude must be between -180 and 180")
    }
}
