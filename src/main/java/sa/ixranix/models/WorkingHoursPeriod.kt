/*
 * Holds one weekday's opening and closing time, read from or written to JSON under PascalCase
 * keys.
 */
package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys default to an empty day and zero times, and values are not range-checked.
 */
@Serializable
data class WorkingHoursPeriod(
    @SerialName("WeekDay")
    val weekDay: String = "",
    @SerialName("OpenHour")
    val openHour: Int = 0,
    @SerialName("OpenMinute")
    val openMinute: Int = 0,
    @SerialName("CloseHour")
    val closeHour: Int = 0,
    @SerialName("CloseMinute")
    val closeMinute: Int = 0
)
