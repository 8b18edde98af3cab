package sa.ixranix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A 24-hour "HH:mm" time, 00:00 to 23:59. */
private val TIME_RE = Regex("([01][0-9]|2[0-3]):[0-5][0-9]")

/**
 * A single day in the business schedule.
 *
 * Supports two modes:
 * - Simple: open + close string times
 * - Multi-period: list of [periods] (e.g. lunch break with morning + afternoon shifts)
 */
@Serializable
data class DaySchedule(
    /** Opening time, or omit when closed or using periods. */
    @SerialName("open")
    val open: String? = null,
    /** Closing time, or omit when closed or using periods. */
    @SerialName("close")
    val close: String? = null,
    @SerialName("closed")
    val closed: Boolean = false,
    /**
     * For split-shift days (e.g. lunch break): list of open/close windows.
     * When present, [open]/[close] are not required.
     */
    @SerialName("periods")
    val periods: List<DayTimeWindow>? = null,
) {
    /**
     * An empty string counts the same as a missing time, so "" skips the format check and can only
     * trigger the required-times error.
     */
    val openTime: String? get() = open?.takeIf { it.isNotEmpty() }
    val closeTime: String? get() = close?.takeIf { it.isNotEmpty() }

    /** Human-readable validation errors (empty = valid). */
    fun validate(): List<String> = buildList {
        // Format is checked even when closed is true, so a closed day with a malformed time still
        // fails validation.
        openTime?.let { if (!TIME_RE.matches(it)) add("Invalid open time: $open") }
        closeTime?.let { if (!TIME_RE.matches(it)) add("Invalid close time: $close") }
        // Either closed or a non-empty periods list waives both times; an empty periods list does
        // not.
        if (!closed && periods.isNullOrEmpty() && (openTime == null || closeTime == null)) {
            add("Both open and close times required when not closed")
        }
    }
}
