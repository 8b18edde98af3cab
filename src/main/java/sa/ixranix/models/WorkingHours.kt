package sa.ixranix.models

import kotlinx.serialization.Serializable

/**
 * A branch's week: one [DaySchedule] per day. A day left null is not sent.
 */
@Serializable
data class WorkingHours(
    val monday: DaySchedule? = null,
    val tuesday: DaySchedule? = null,
    val wednesday: DaySchedule? = null,
    val thursday: DaySchedule? = null,
    val friday: DaySchedule? = null,
    val saturday: DaySchedule? = null,
    val sunday: DaySchedule? = null,
)
