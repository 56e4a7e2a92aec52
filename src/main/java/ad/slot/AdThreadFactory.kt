/*
 * Creates worker threads named "ADMSDK #" followed by a number taken from the shared counter
 * AdConfig.threadCounter.
 */
package ad.slot

import java.util.concurrent.ThreadFactory

object AdThreadFactory: ThreadFactory {
    override fun newThread(r: Runnable?): Thread {
        return Thread(r, "ADMSDK #" + AdConfig.threadCounter.getAndIncrement())
    }
}
