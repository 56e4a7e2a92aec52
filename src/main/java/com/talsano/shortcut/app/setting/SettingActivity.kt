/*
 * Shows the settings screen: a title bar with a back button and a list of Settings rows drawn by
 * SettingsAdapter. Each row carries its own action lambda. The adapter stores the row on its item
 * view's tag, and the click listener reads the tag back and runs the action. Clickable rows log an
 * EventTracker event before they open a web page or AccountActivity.
 */
package com.talsano.shortcut.app.setting

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.talsano.shortcut.common.base.BaseActivity
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.shortcut.common.widget.WrapperLinearLayoutManager
import com.talsano.shortcut.databinding.ActivitySettingBinding
import com.magicwidget.themepack.iconchanger.allfree.R
import analytics.EventTracker

class SettingActivity : BaseActivity<ActivitySettingBinding>() {

    /**
     * Created on first access, which happens in initAdapter during initView.
     */
    private val settingsAdapter by lazy { SettingsAdapter() }

    override fun getViewBinding(): ActivitySettingBinding = ActivitySettingBinding.inflate(layoutInflater)

    override fun initView(savedInstanceState: Bundle?) {
        binding.includeTitle.flBack.setOnClickListener { onBackClick(it) }
        binding.includeTitle.tvTitle.text = getString(R.string.settings)

        initAdapter()
    }

    override fun initObserves() {
    }

    private fun onBackClick(view: View) {
        this.finish()
    }

    private fun initAdapter() {
        val mLayoutManager = WrapperLinearLayoutManager(this@SettingActivity)
        binding.rvSettings.layoutManager = mLayoutManager
        // Array order is display order. The about-us row has no action and no arrow, so tapping it
        // does nothing.
        val settings = arrayOf(
            Settings(R.string.privacy_policy, moreArrow = true, action = {
                EventTracker.logEvent("policy", "click")
                SystemUtils.openUrl(this, "https://policy.example/privacy")
            })
            ,
            Settings(R.string.terms_of_service, moreArrow = true, action = {
                EventTracker.logEvent("termsofService", "click")
                SystemUtils.openUrl(this, "https://policy.example/privacy")
            }),
            Settings(
                R.string.subscription_management,
                moreArrow = true,
                action = {
                    EventTracker.logEvent("subscription", "click")
                    SystemUtils.openUrl(
                        this,
                        "https://play.google.com/store/account/subscriptions"
                    )
                }
            ),
            Settings(R.string.about_us),
            Settings(
                R.string.user_account,
                moreArrow = true,
                action = {
                    EventTracker.logEvent("account", "click")
                    startActivity(Intent(this, AccountActivity::class.java))
                }
            ),
        )

        settingsAdapter.setList(settings.toList())
        // The row is read from the view tag that the binder's convert sets, not from position, so
        // a click acts only on a row that has been bound.
        settingsAdapter.setOnItemClickListener { adapter, view, position ->
            val s = view.tag
            if (s is Settings) {
                s.action?.invoke()
            }
        }

        binding.rvSettings.adapter = settingsAdapter


    }
}
