/*
 * Pager adapter over a fixed, already-built list of fragments, with optional titles. Only the
 * current page is resumed, and the fragments stay in the manager once added.
 */
package com.talsano.shortcut.common.widget

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * A null fragment manager throws at construction because of the non-null assertion.
 */
class ViewPagerAdapter(fm: FragmentManager?, private val mFragments: MutableList<Fragment>, private val mTitles: MutableList<String>?) :
    FragmentPagerAdapter(
        fm!!,
        BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
    ) {

    override fun getCount(): Int {
        return mFragments.size
    }

    override fun getItem(position: Int): Fragment {
        return mFragments[position]
    }

    /**
     * Titles may be shorter than the fragment list. Pages past its end fall back to the default
     * title.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        return if (mTitles != null && mTitles.size > position) {
                mTitles[position]
        } else {
            super.getPageTitle(position)
        }
    }
}
