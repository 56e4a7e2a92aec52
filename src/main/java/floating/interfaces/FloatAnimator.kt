/*
 * Bridges EasyFloat's OnFloatAnimator callbacks to two abstract factory methods. An implementer
 * writes only createShowAnimator and createHideAnimator. The overridden enterAnim and exitAnim
 * pass every argument to them unchanged.
 */
package floating.interfaces

import android.animation.Animator
import android.view.View
import android.view.WindowManager
import com.lzf.easyfloat.enums.SidePattern
import com.lzf.easyfloat.interfaces.OnFloatAnimator

/**
 * The show and hide animators of a float window, as the window's enter and exit animators.
 */
interface FloatAnimator : OnFloatAnimator {

    fun createShowAnimator(
        view: View, params: WindowManager.LayoutParams,
        windowManager: WindowManager, sidePattern: SidePattern
    ): Animator

    fun createHideAnimator(
        view: View, params: WindowManager.LayoutParams,
        windowManager: WindowManager, sidePattern: SidePattern
    ): Animator

    /**
     * The return type is nullable because OnFloatAnimator declares it so, but the value always
     * comes from createShowAnimator, whose return type does not allow null.
     */
    override fun enterAnim(
        view: View, params: WindowManager.LayoutParams,
        windowManager: WindowManager, sidePattern: SidePattern
    ): Animator? = createShowAnimator(view, params, windowManager, sidePattern)

    override fun exitAnim(
        view: View, params: WindowManager.LayoutParams,
        windowManager: WindowManager, sidePattern: SidePattern
    ): Animator? = createHideAnimator(view, params, windowManager, sidePattern)
}
