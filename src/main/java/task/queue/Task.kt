package task.queue

abstract class Task(
  val name: String,
  val cancelable: Boolean = true,
) {
  var queue: TaskQueue? = null
    private set

  fun initQueue(queue: TaskQueue) {
    if (this.queue === queue) return
    // A task may belong to one queue only. Re-adding it to the same queue is a no-op.
    check(this.queue == null) { "task is in multiple queues" }
    this.queue = queue
  }

  /**
   * Runs this task once; returns -1 when there is no follow-up delay.
   */
  abstract fun runOnce(): Long

  var nextExecuteNanoTime = -1L

  override fun toString() = name
}
