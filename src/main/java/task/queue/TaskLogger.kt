/*
 * Formats durations and writes task-queue log lines at FINE level through TaskRunner's logger.
 */
package task.queue

import java.util.logging.Logger

/**
 * Rounds half away from zero to µs, ms or s and pads to six characters. For example, 1_499_999 ns
 * gives (1_499_999 + 500_000) / 1_000_000 = 1, so "  1 ms". Seconds carry a trailing space to keep
 * the columns aligned.
 */
fun formatDuration(ns: Long): String {
  val rounded = when {
    ns <= -999_500_000 -> "${(ns - 500_000_000) / 1_000_000_000} s " // -999.5ms -> "-1 s ".
    ns <= -999_500 -> "${(ns - 500_000) / 1_000_000} ms" // -999.5us -> "-1 ms".
    ns <= 0 -> "${(ns - 500) / 1_000} \u00B5s" // 0ns -> "0 us"
    ns < 999_500 -> "${(ns + 500) / 1_000} \u00B5s" // 999.5ns -> "1 us".
    ns < 999_500_000 -> "${(ns + 500_000) / 1_000_000} ms" // 999.5us -> "1 ms".
    else -> "${(ns + 500_000_000) / 1_000_000_000} s " // 999.5ms -> "1 s ".
  }
  return "%6s".format(rounded)
}

fun log(
  task: Task,
  queue: TaskQueue,
  message: String,
) {
  logMessage(task, queue, message)
}

fun logMessage(
  task: Task,
  queue: TaskQueue,
  message: String,
) {
  val logger: Logger = TaskRunner.logger

  logger.fine("${queue.name} ${"%-22s".format(message)}: ${task.name}")
}
