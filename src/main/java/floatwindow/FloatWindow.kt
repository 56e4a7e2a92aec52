package floatwindow

import android.content.Context
import com.lzf.easyfloat.core.FloatingWindowHelper
import com.lzf.easyfloat.data.FloatConfig

/**
 * One float window (EasyFloat's window helper), kept in FloatManager.floatWindows by tag while it
 * is shown.
 */
class FloatWindow(context: Context, config: FloatConfig) : FloatingWindowHelper(context, config) {

    /** Told whether createWindow succeeded. */
    interface FloatRegisterListener {
        fun onResult(isSuccess: Boolean)
    }

    override fun onRemoved() {
        // Only this window's own entry is removed; a newer window under the same tag stays.
        FloatManager.floatWindows.remove(config.floatTag ?: "default", this)
    }
}
