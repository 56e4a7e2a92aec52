/*
 * Hosts the themes screen: a ViewPager of five category lists linked to a TabLayout whose titles
 * come from string resources. Selecting or reselecting a tab logs a theme_tab click event with the
 * English page name at that position. On each page change, TabHelper gets setNewTab to redraw the
 * tabs. The fragments, pageName and titles arrays are all read by the same tab position, so their
 * order and length have to stay in step.
 */
package com.talsano.shortcut.app.themes.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.compose.runtime.internal.StabilityInferred
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.talsano.shortcut.common.base.BaseFragment
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.shortcut.common.utils.TabHelper
import com.talsano.shortcut.common.widget.ViewPagerStateAdapter
import com.talsano.shortcut.databinding.FragmentThemesBinding
import com.magicwidget.themepack.iconchanger.allfree.R

import analytics.EventTracker

@StabilityInferred(parameters = 0)
class ThemesFragment : BaseFragment<FragmentThemesBinding>() {
    /**
     * Each entry is a lambda that builds a new ThemeListFragment on every call, and the pager
     * adapter gets these lambdas, not ready-made instances.
     */
    val fragments: Array<() -> Fragment> = arrayOf(
        { ThemeListFragment.newInstance("New") },
        { ThemeListFragment.newInstance("Aesthetic") },
        { ThemeListFragment.newInstance("K-pop") },
        { ThemeListFragment.newInstance("Anime") },
        { ThemeListFragment.newInstance("Neon") },
    )
    /**
     * Used only for analytics: index 2 logs K-pop even though its visible title comes from
     * theme_tab_idol.
     */
    var pageName = arrayOf("New", "Aesthetic", "K-pop", "Anime", "Neon")

    private fun reportTabClick(tab: TabLayout.Tab) {
        val bundle = Bundle()
        // tab.position indexes pageName directly, so a tab beyond the fifth would throw
        // ArrayIndexOutOfBoundsException here.
        bundle.putString("name", pageName[tab.position])
        EventTracker.logEvent("theme_tab", "click", bundle)
    }

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?,
    ): FragmentThemesBinding = FragmentThemesBinding.inflate(inflater, container, false)

    override fun initObserves() {
        binding.viewPager.addOnPageChangeListener(
            object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int,
                ) {
                }

                override fun onPageSelected(position: Int) {
                    // Each page selection passes the tab layout to TabHelper.updateTabs, with
                    // setNewTab as the per-tab callback.
                    TabHelper.updateTabs(binding.tabLayout) { i, v, select ->
                        setNewTab(i, v, select)
                    }
                }
            },
        )
        binding.tabLayout.addOnTabSelectedListener(
            object : TabLayout.OnTabSelectedListener {
                // Reselecting the current tab is logged the same as selecting a new one, so
                // repeated taps on one tab send repeated events.
                override fun onTabReselected(tab: TabLayout.Tab) {
                    reportTabClick(tab)
                }

                override fun onTabSelected(tab: TabLayout.Tab) {
                    reportTabClick(tab)
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                }
            },
        )
    }

    @Suppress("DEPRECATION")
    fun setNewTab(i: Int, v: TextView, select: Boolean) {
        // Only the first tab is decorated, with the hot icon at 13 by 16 dp and 3 dp padding
        // before the text. select is ignored, so the icon shows whether or not the tab is
        // selected.
        when (i) {
            0 -> {
                val icon = v.context.resources.getDrawable(R.drawable.ic_hot)
                icon.setBounds(0, 0, SystemUtils.dpToPxRounded(13), SystemUtils.dpToPxRounded(16))
                v.compoundDrawablePadding = SystemUtils.dpToPxRounded(3)
                v.setCompoundDrawables(icon, null, null, null)
            }
        }
    }
    
    override fun initView(savedInstanceState: Bundle?) {
        val titles = arrayOf(
            getString(R.string.theme_tab_new),
            getString(R.string.theme_tab_aesthetic),
            getString(R.string.theme_tab_idol),
            getString(R.string.theme_tab_anime),
            getString(R.string.theme_tab_neon),
        )
        // setupWithViewPager builds its tabs from this adapter, which gets the five factories and
        // the five localized titles in matching order.
        binding.viewPager.adapter = ViewPagerStateAdapter(
            childFragmentManager,
            fragments,
            titles.toMutableList()
        )
        binding.tabLayout.setupWithViewPager(binding.viewPager)
        // This runs after setupWithViewPager has created the tabs, so setNewTab can decorate the
        // first tab when the screen opens.
        TabHelper.setupTabs(binding.tabLayout) { i, v, select ->
            setNewTab(i, v, select)
        }
    }
}
