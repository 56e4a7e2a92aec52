/*
 * Keeps change listeners for a BaseQuickAdapter. On submitList it notifies them and then runs an
 * optional commit callback, all synchronously on the calling thread. MainThreadExecutor provides
 * posting to the main looper for work that must reach the UI thread.
 */
package app.list.diff

import android.os.Handler
import android.os.Looper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.diff.BrvahListUpdateCallback
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

class AsyncDiffer<T>(
    private val adapter: BaseQuickAdapter<T, *>,
    private val config: AsyncDifferConfig<T>,
) {
    private var maxScheduledGeneration = 0
    private val listUpdateCallback = BrvahListUpdateCallback(adapter)
    private val mainThreadExecutor = MainThreadExecutor()
    private var backgroundExecutor: Executor =
        config.mainThreadExecutor ?: mainThreadExecutor


    /**
     * A copy-on-write list lets submitList iterate while other threads add or remove listeners,
     * without a ConcurrentModificationException.
     */
    private val listeners = CopyOnWriteArrayList<ListChangeListener>()

    /** Notifies every registered listener, then runs [commitCallback]. */
    fun submitList(newList: List<T>?, commitCallback: Runnable?) {
        for (observer in listeners) {
            adapter.data
            observer.onCurrentListChanged()
        }
        commitCallback?.run()
    }

    /** Runs commands on the main thread. */
    class MainThreadExecutor : Executor {
        private val mHandler: Handler = Handler(Looper.getMainLooper())

        /**
         * post queues the command on the main looper instead of running it inline, even when
         * called from the main thread.
         */
        override fun execute(command: Runnable) {
            mHandler.post(command)
        }
    }

}
