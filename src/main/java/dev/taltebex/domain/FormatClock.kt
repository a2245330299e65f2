/*
 * Turns a millisecond duration into a clock string, adding an hour field only from one hour up.
 */
package dev.taltebex.domain

import java.util.concurrent.TimeUnit

fun Long.formatClock(): String {
    if (this <= 0L) return "00:00"
    val hours = TimeUnit.MILLISECONDS.toHours(this)
    val minutes = TimeUnit.MILLISECONDS.toMinutes(this) - TimeUnit.HOURS.toMinutes(hours)
    // Seconds left after whole hours and minutes, so 3,725,000 ms gives 1:02:05.
    val seconds = TimeUnit.MILLISECONDS.toSeconds(this) -
        TimeUnit.MINUTES.toSeconds(hours * 60 + minutes)
    return if (hours > 0) {
        "%d:%02d:%02d".format(hours, minutes, seconds)
    } else {
        "%02d:%02d".format(minutes, seconds)
    }
}
