/*
 * Formats a duration given in one TimeUnit as a compact string, converting through that unit's
 * toSeconds, toMinutes and toHours.
 */
package progress.view

import java.util.concurrent.TimeUnit

class Time(private val timeUnit: TimeUnit) {
  companion object {
    val nano: Time = Time(TimeUnit.NANOSECONDS)
    val milli: Time = Time(TimeUnit.MILLISECONDS)
    val hour: Time = Time(TimeUnit.HOURS)
    val minute: Time = Time(TimeUnit.MINUTES)
    val second: Time = Time(TimeUnit.SECONDS)

    private const val S = 's'
    private const val M = 'm'
    private const val H = 'h'

    private const val clip = 60
  }

  fun toSeconds(time: Long): Long = timeUnit.toSeconds(time)
  fun toMinutes(time: Long): Long = timeUnit.toMinutes(time)
  fun toHours(time: Long): Long = timeUnit.toHours(time)

  /**
   * Below 60 seconds only seconds are shown, below 60 minutes minutes are added, and otherwise
   * hours as well; with milli, 3725000 gives 3725s, then 62 minutes, so "1h 2m 5s".
   */
  fun toTime(time: Long): String {
    val seconds = toSeconds(time)
    if (seconds < clip)
      return "$seconds$S"
    else {
      val minutes = toMinutes(time)
      val second = seconds.rem(clip)
      if (minutes < clip)
        return "$minutes$M $second$S"
      else {
        val min = minutes.rem(clip)
        val hours = toHours(time)
        return "$hours$H $min$M $second$S"
      }
    }
  }
}
