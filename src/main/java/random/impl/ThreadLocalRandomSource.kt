/*
 * Supplies the calling thread's ThreadLocalRandom as the wrapper's java.util.Random.
 */
package random.impl

import random.RandomWrapper
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : RandomWrapper() {
  override fun javaRandom(): Random {
    return ThreadLocalRandom.current()
  }
}
