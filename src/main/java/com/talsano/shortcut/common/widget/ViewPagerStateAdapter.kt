/*
 * State-saving pager adapter that builds each page on demand by calling a stored factory function,
 * with optional titles. Only the current page is resumed.
 */
package com.talsano.shortcut.common.widget

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class ViewPagerStateAdapter(
    fm: FragmentManager?,
    private val mFragments: Array<() -> Fragment>,
    private val mTitles: MutableList<String>?
) :
    FragmentStatePagerAdapter(
        fm!!,
        BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
    ) {

    override fun getCount(): Int {
        return mFragments.size
    }

    override fun getItem(position: Int): Fragment {
        // The factory runs each time the adapter needs a new fragment for this position, so it
        // should return a new fragment on every call.
        return mFragments[position]()
    }

    /**
     * Pages beyond the end of the title list, or every page when titles is null, fall back to the
     * default title.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        return if (mTitles != null && mTitles.size > position) {
            mTitles[position]
        } else {
            super.getPageTitle(position)
        }
    }
}
