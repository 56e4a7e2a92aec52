/*
 * Keeps live float windows in a concurrent map keyed by tag, where a null tag means "default". It
 * dismisses a window either at once or through the config's exit animation.
 */
package floatwindow

import java.util.concurrent.ConcurrentHashMap

object FloatManager {

    val floatWindows = ConcurrentHashMap<String, FloatWindow>()

    /**
     * Dismisses the float window for [tag], either immediately or through its exit animator.
     */
    fun dismiss(tag: String? = null, immediately: Boolean = false) =
        getFloatWindow(tag)?.let {
            when {
                immediately -> it.dismiss(immediately)
                // Nothing happens when there is no frame layout, or when an animation is marked as
                // running but no animator is held.
                it.frameLayout == null
                        || (it.config.isAnim && it.animator == null) -> return@let
                else -> {
                    it.animator?.cancel()
                    it.config.floatAnimator?.exitAnim(
                        it.frameLayout!!,
                        it.params,
                        it.windowManager,
                        it.config.sidePattern
                    )?.let { animator ->
                        if (!it.config.isAnim){
                            // Setting isAnim first makes a repeated dismiss call skip this branch
                            // instead of starting a second exit animation.
                            it.config.isAnim = true
                            it.params.flags = 552
                            // The listener is attached before start so that it sees the animation
                            // end; if the config builds no exit animator, the window is dismissed
                            // without animation.
                            animator.addListener(FloatCallbacks(it))
                            animator.start()
                        }
                    } ?: it.dismiss(false)
                }
            }
        }

    fun getFloatWindow(tag: String?): FloatWindow? = floatWindows[tag ?: "default"]
}
