/*
 * Shifts one ViewPager2 page sideways as it scrolls. The two Ref holders are shared with the
 * caller. The first call at position -1 while firstTranslationX is still -1 records that page and
 * its offset, and later calls reuse both.
 */
package com.talsano.widget.dialog

import android.view.View
import android.widget.ImageView
import androidx.viewpager2.widget.ViewPager2
import com.talsano.shortcut.common.utils.SystemUtils
import com.magicwidget.themepack.iconchanger.allfree.R
import kotlin.jvm.internal.Ref

class PageOffsetTransformer(
    val firstTranslationX: Ref.IntRef,
    val firstTranslationPage: Ref.ObjectRef<View>,
    val pair: Pair<Int, Int>
) : ViewPager2.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        // The offset is computed once, from the page first seen at position -1
        if (position == -1f && firstTranslationX.element == -1) {
            firstTranslationPage.element = page
            val ivBg = page.findViewById<ImageView>(R.id.ivBg)
            if (ivBg != null) {
                // The offset is half the gap between page and image width, minus 10dp. For
                // example, a 1080px page with an 800px ivBg and 10dp = 30px gives 280 / 2 - 30 =
                // 110.
                firstTranslationX.element =
                    (page.measuredWidth - ivBg.measuredWidth) / 2 - SystemUtils.dpToPx(10)
                page.translationX = firstTranslationX.element.toFloat()
            } else {
                firstTranslationX.element =
                    (page.measuredWidth - pair.first) / 2 - SystemUtils.dpToPx(10)
                page.translationX = firstTranslationX.element.toFloat()
            }
        }
        // Only that page is shifted while it is at or left of the center
        page.translationX = if (page != firstTranslationPage.element || position > 0) {
            0f
        } else {
            -(firstTranslationX.element * position)
        }
    }
}
