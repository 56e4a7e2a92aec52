/*
 * Creates a float window from its FloatConfig once overlay permission is granted and reports
 * failures through config.callbacks.createdResult. showFloat defaults the tag and rejects any tag
 * already present in FloatManager.floatWindows. A CURRENT_ACTIVITY window without a token is
 * created later, from a task posted to the host activity's content view. Any other window is
 * created at once, and the result is passed to FloatRegisterCallback.
 */
package ui.floatwindow

import android.content.Context
import android.view.View
import com.lzf.easyfloat.data.FloatConfig
import com.lzf.easyfloat.enums.ShowPattern
import floatwindow.FloatManager
import floatwindow.FloatRegisterCallback
import floatwindow.FloatWindow
import floatwindow.PermissionListener

class FloatLauncher(val activity: Context) : PermissionListener {
    val config = FloatConfig()


    /**
     * Reports the message as a failed creation, then throws only for the three configuration
     * messages. Other messages, such as the permission message, return normally.
     */
    fun throwFloatError(message: String) {
        config.callbacks?.createdResult(false, message, null)
        config.floatCallbacks

        // Only configuration errors are rethrown
        when (message) {
            "Uninitialized exception. You need to initialize in the application.",
            "Context exception. Activity float need to pass in a activity context.",
            "No layout exception. You need to set up the layout file." -> throw Exception(message)
        }
    }

    fun showFloat() {
        // Untagged configs all share the tag "default", so a second untagged float is rejected as
        // a duplicate.
        config.floatTag = config.floatTag ?: "default"
        if (!FloatManager.floatWindows.containsKey(config.floatTag!!)) {
            val floatWindow = FloatWindow(activity, config)
            val registerCallback = FloatRegisterCallback(config, floatWindow)
            if (floatWindow.config.showPattern == ShowPattern.CURRENT_ACTIVITY && floatWindow.findToken() == null) {
                val hostActivity = floatWindow.findActivity()
                if (hostActivity != null) {
                    val contentView = hostActivity.findViewById<View>(android.R.id.content)
                    if (contentView != null) {
                        // The window is created later on the content view's message queue, and the
                        // method returns at once.
                        contentView.post { registerCallback.onResult(floatWindow.createWindow()) }
                        return
                    }
                }
                // This is reached when no host activity or no content view is found; no window is
                // created.
                floatWindow.config.callbacks?.createdResult(false, "Activity exception. No content view to attach the float window to.", null)
                floatWindow.config.floatCallbacks
            } else {
                registerCallback.onResult(floatWindow.createWindow())
            }
        } else {
            // A float window with this tag already exists
            config.callbacks?.createdResult(false, "Tag exception. A float window with this tag already exists.", null)
            config.floatCallbacks
        }
    }

    /**
     * Permission granted leads straight to showFloat, and a denial is reported without throwing.
     */
    override fun onPermissionResult(result: Boolean) {
        if (result) {
            this.showFloat()
        } else {
            this.throwFloatError("No permission exception. You need to turn on overlay permissions.")
        }
    }
}
