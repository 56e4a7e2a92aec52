/*
 * Adds the window to FloatManager under the config's floatTag only when registration succeeds; a
 * failed result leaves the map unchanged.
 */
package floatwindow

import com.lzf.easyfloat.data.FloatConfig

internal class FloatRegisterCallback(
    private val config: FloatConfig,
    private val floatWindow: FloatWindow
) : FloatWindow.FloatRegisterListener {

    override fun onResult(isSuccess: Boolean) {
        if (isSuccess) FloatManager.floatWindows[config.floatTag!!] = floatWindow
    }
}
