package task.queue

/** A task that runs a block. */
@Suppress("FunctionName")
inline fun Task(
  name: String,
  cancelable: Boolean = true,
  crossinline block: () -> Unit,
): Task {
  return object : Task(name, cancelable) {
    /**
     * Always returns -1 after the block, meaning no follow-up delay.
     */
    override fun runOnce() = block().let { -1L }
  }
}
