/*
 * Shows the icons of one theme or icon pack, passed in through the fragment arguments, and lets
 * the user pick icons, assign an app to each and install them as home-screen shortcuts. initView
 * reads the arguments, stores the icon list and binds the adapter, then initData starts collecting
 * viewModel.icons and asks the view model to load them. initObserves wires the buttons and
 * collects the adapter's flows (edit, install, select, unlock), the app chooser result, the
 * subscription state, install success and permission prompts. VIP packs keep an unlock bar in
 * place of the install-all button until the user subscribes or every icon is unlocked with gems.
 * installImg is shared between the install calls and the success screen.
 */
package com.talsano.shortcut.app.icons.fragment

import analytics.EventTracker
import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.talsano.shortcut.app.applist.viewmodel.AppListViewModel
import com.talsano.shortcut.app.detail.ThemeDetailActivity
import com.talsano.shortcut.app.guide.GuideIconActivity
import com.talsano.shortcut.app.icons.adapter.ChangeIconAdapter
import com.talsano.shortcut.app.icons.model.Icon
import com.talsano.shortcut.app.icons.model.IconBean
import com.talsano.shortcut.app.icons.viewmodel.ChangeIconViewModel
import com.talsano.shortcut.app.themes.model.Theme
import com.talsano.shortcut.app.vip.VipActivity
import com.talsano.shortcut.common.activity.AddSuccessActivity
import com.talsano.shortcut.common.config.RemoteConfigRepository
import com.talsano.shortcut.common.dialog.AlertDialogFragment
import com.talsano.shortcut.common.subscribe.isSubscribed
import com.talsano.shortcut.common.subscribe.getSubscriptionState
import com.talsano.shortcut.common.utils.PermissionHelper
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.shortcut.common.viewmodel.LoadingViewModel
import com.talsano.shortcut.databinding.FragmentChangeIconBinding
import com.magicwidget.themepack.iconchanger.allfree.R
import attribution.SingularTracker
import com.singular.sdk.internal.Utils
import dialogs.DialogHelper
import extensions.throttleClicks
import analytics.FacebookLoggerHolder
import repository.GemsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class ChangeIconFragment : Hilt_ChangeIconFragment() {

    /**
     * THEME and ICON are the argument keys read in initView and onHiddenChanged. The static
     * helpers let callers holding a fragment reference reach the private click handlers; their
     * View argument is ignored.
     */
    companion object {
        const val THEME = "theme"
        const val ICON = "icon"

        @JvmStatic
        fun onCoinUnlockClick(fragment: ChangeIconFragment, v: View) {
            fragment.onCoinUnlockClick()
        }

        @JvmStatic
        fun onSelectSwitchClick(fragment: ChangeIconFragment, v: View) {
            fragment.onSelectSwitchClick()
        }
    }

    private val viewModel: ChangeIconViewModel by viewModels()
    private val applistViewModel: AppListViewModel by viewModels()
    private val changeIconAdapter = ChangeIconAdapter()
    private val loadingViewModel: LoadingViewModel by viewModels()
    /**
     * Read once when the fragment is constructed, with 500 used when remote config has no
     * "iconpack_cost". It is shown on the gems button and passed to spendGems as an Int.
     */
    private val cost = RemoteConfigRepository.getLong("iconpack_cost", 500L)

    /**
     * Image of the icon in a single install, set just before installShortCut and handed to the
     * success screen. Batch installs clear it, so that screen then receives null.
     */
    private var installImg: String? = null

    private var icons: List<Icon>? = null
    /**
     * Set in initView. When both a theme and an icon bean are present, the icon bean's value wins
     * because it is assigned second.
     */
    private var vip = false
    private var isThemeDetail = false

    private var dialogFragment: RateDialogFragment? = null

    /**
     * true shows the unlock bar and hides the install-all button, and false does the reverse. The
     * two are never visible together.
     */
    private fun initUnlockBtn(flag: Boolean) {
        if (flag) {
            binding.layoutUnlock.llUnlock.visibility = View.VISIBLE
            binding.tvInstallAll.visibility = View.GONE
            if ("christmas" == "themepack") {
                binding.ivTree.visibility = View.GONE
                binding.ivHat.visibility = View.GONE
            }
        } else {
            binding.layoutUnlock.llUnlock.visibility = View.GONE
            binding.tvInstallAll.visibility = View.VISIBLE
            if ("christmas" == "themepack") {
                binding.ivTree.visibility = View.VISIBLE
                binding.ivHat.visibility = View.VISIBLE
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun initObserves() {
        binding.layoutUnlock.vipUnlock.setOnClickListener {
            onVipButtonClick()
        }
        binding.layoutUnlock.gemsUnlock.setOnClickListener {
            onCoinUnlockClick()
        }

        binding.tvSelect.setOnClickListener {
            onSelectSwitchClick()
        }

        binding.tvInstallAll.throttleClicks {
            // Locked VIP packs send non-subscribers to the subscription page first
            if (vip && !isSubscribed()) {
                // all() on an empty list is true, so an empty adapter never diverts the user to
                // the subscription page here.
                val isAllInstall = changeIconAdapter.data.all { it.unlocked }
                if (!isAllInstall) {
                    EventTracker.logEvent("subs_entry", "click")
                    activity?.let { VipActivity.start(it, "details") }
                    return@throttleClicks
                }
            }

            // Batch installs run only when something is selected. The selection is copied so that
            // later changes in the adapter do not reach the list given to installAllShortCut.
            if (changeIconAdapter.selectIconList.isNotEmpty()) {
                installImg = null
                context?.let { it1 ->
                    val list = changeIconAdapter.selectIconList.toMutableList()
                    viewModel.installAllShortCut(it1, list)
                    EventTracker.logEvent("install", "click")
                    // The first save is reported once to Singular and once to Facebook
                    if (!PrefsUtils.getBoolean("sng_save", false)) {
                        try {
                            if (SingularTracker.isInitialized() && !Utils.isEmptyOrNull("sng_save")) {
                                SingularTracker.instance.logEvent("sng_save", null)
                            }
                        } catch (e: RuntimeException) {
                            SingularTracker.reportException(e)
                        }
                        PrefsUtils.putBoolean("sng_save", true)
                    }
                    // Uses its own flag, separate from the Singular one. It is logged once the
                    // Facebook logger is ready, even if the Singular event was already recorded on
                    // an earlier save.
                    if (FacebookLoggerHolder.isLoggerInitialized() && !PrefsUtils.getBoolean("sng_save_fb", false)) {
                        FacebookLoggerHolder.logger.logEvent("sng_save_fb")
                        PrefsUtils.putBoolean("sng_save_fb", true)
                    }
                }
            }
        }
        binding.tvHelp.setOnClickListener {
            onGuideButtonClick()
        }
        lifecycleScope.launch {
            // Opens the app chooser for the tapped icon. The choice comes back through
            // applistViewModel.chooseAppInfo, which is collected below.
            changeIconAdapter.editIcon.collect {
                activity?.let { act ->
                    applistViewModel.showAppListDialog(act, it)
                }
            }
        }

        lifecycleScope.launch {
            changeIconAdapter.installIcon.collect {

                // A single install starts only while the view model holds no pending first icon.
                // Taps made while it holds one are dropped.
                if (TextUtils.isEmpty(viewModel.firstIconDataToInstall)) {
                    context?.let { it1 ->
                        installImg = it.img
                        viewModel.installShortCut(it1, it)
                    }
                }
            }
        }

        lifecycleScope.launch {
            // Keeps the toggle label and the counter in step with the selection. For example,
            // three selected icons give install_icon_count with "3" and the label switches to
            // unselect all.
            changeIconAdapter.selectIcons.collect { selectIcons ->
                if (selectIcons.isNotEmpty()) {
                    binding.tvSelect.text = getString(R.string.unselect_all)
                    binding.tvInstallAll.text =
                        getString(R.string.install_icon_count, "${selectIcons.size}")
                } else {
                    binding.tvSelect.text = getString(R.string.select_all)
                    binding.tvInstallAll.text =
                        getString(R.string.install_icon_count, "${0}")
                }
            }
        }
        lifecycleScope.launch {
            changeIconAdapter.unlock.collect {
                // first is true when an icon became unlocked. For a locked VIP pack the bar is
                // recomputed: with empty data it stays shown, otherwise it hides only once every
                // icon is unlocked. An icon that already has an app assigned is installed
                // immediately.
                if (it.first) {
                    if (vip && !isSubscribed()) {
                        val isAllInstall = if (changeIconAdapter.data.isEmpty()) {
                            false
                        } else {
                            changeIconAdapter.data.all { f -> f.unlocked }
                        }
                        initUnlockBtn(!isAllInstall)
                    }
                    if (it.second.appInfo != null) {
                        context?.let { it1 ->
                            installImg = it.second.img
                            viewModel.installShortCut(it1, it.second)
                        }
                    }
                }
            }
        }
        lifecycleScope.launch {
            applistViewModel.chooseAppInfo.collect {
                // first is the chosen app, or null when nothing was chosen, and second is the
                // adapter position. The icon gets the app and joins the selection without
                // duplicates, then the counter and that row are refreshed. If the position is no
                // longer in data, the lookup throws and the catch drops the result.
                if (it.first != null) {
                    try {
                        val data = changeIconAdapter.data[it.second]
                        data.appInfo = it.first!!
                        if (!changeIconAdapter.selectIconList.contains(data)) changeIconAdapter.selectIconList.add(data)
                        binding.tvInstallAll.text =
                            getString(
                                R.string.install_icon_count,
                                "${changeIconAdapter.selectIconList.size}"
                            )
                        changeIconAdapter.notifyItemChanged(it.second)
                    } catch (_: Exception) {
                    }

                }
            }
        }
        // Subscribing hides the unlock bar. Every row is rebound in either case so that rows
        // reflect the new state.
        getSubscriptionState().onEach {
            if (it){
                initUnlockBtn(false)
            }
            changeIconAdapter.notifyDataSetChanged()

        }.launchIn(lifecycleScope)

        lifecycleScope.launch {
            // A null emission is ignored. Otherwise the success screen opens with the current
            // installImg, which is then cleared so a later batch install does not reuse it.
            viewModel.installSuccess.collect {
                it?.let {
                    activity?.let { act ->
                        AddSuccessActivity.startImage(act,"icon",installImg)
                        installImg = null
                    }
                }
            }
        }

        lifecycleScope.launch {
            // Shows at most one permission dialog at a time. Confirming sets
            // startPermissionActivity before opening the settings, and dismissing clears the
            // reference so that a later emission can show the dialog again.
            viewModel.showIconPermission.collect {
                if (it) {
                    val flag =
                        alertDialogFragment?.dialog?.isShowing == true
                    if (flag) {
                        return@collect
                    }
                    activity?.let { act ->
                        EventTracker.logEvent("icon_premission", "show")
                        val msg = act.getString(R.string.shortcut_permission)
                        alertDialogFragment =
                            DialogHelper.showPermissionDialog(act, msg) {
                                EventTracker.logEvent("icon_premission", "click")
                                viewModel.startPermissionActivity = true
                                PermissionHelper.openPermissionSettings(act)
                            }
                        alertDialogFragment?.dialog?.setOnDismissListener {
                            alertDialogFragment = null
                        }
                    }
                }
            }
        }
    }

    /**
     * With neither a theme nor an icon bean in the arguments it returns before any adapter is
     * attached. The loading and empty views are handed to loadingViewModel before initData calls
     * showLoading.
     */
    override fun initView(savedInstanceState: Bundle?) {
        EventTracker.logEvent("get_icon", "show")
        viewModel.activity = activity
        changeIconAdapter.viewModel = viewModel
        arguments?.let {
            val theme = it.getParcelable<Theme>(THEME)
            val iconBean = it.getParcelable<IconBean>(ICON)
            if (iconBean == null && theme == null) {
                return
            }
            loadingViewModel.loadingIV = binding.loadingLayout.loadingIV
            loadingViewModel.hintIV = binding.emptyLayout.hintIV
            loadingViewModel.hintTitleTV = binding.emptyLayout.hintTitleTV

            if ("themepack" == "themepack") {
                binding.ivTree.visibility = View.GONE
                binding.ivHat.visibility = View.GONE
            }

            // Only a theme argument sets isThemeDetail, which picks the guide scene in
            // onGuideButtonClick.
            if (theme != null) {
                setIcons(theme.icons)
                vip = theme.isVip()
                isThemeDetail = true
            }
            if (iconBean != null) {
                setIcons(iconBean.icons)
                vip = iconBean.isVip
            }

            binding.rvIcons.adapter = changeIconAdapter
            binding.rvIcons.layoutManager = LinearLayoutManager(binding.rvIcons.context)
            binding.tvInstallAll.text =
                getString(R.string.install_icon_count, "0")

            binding.layoutUnlock.tvGemsUnlock.text = cost.toString()

            initData()
        }

    }

    private fun onVipButtonClick() {
        EventTracker.logEvent("subs_entry", "click")
        activity?.let { VipActivity.start(it, "details") }
    }

    /**
     * Only spends the gems here. Icons are marked unlocked in gemsUnlock.
     */
    private fun onCoinUnlockClick() {
        EventTracker.logEvent("icon_coin", "click")

        val dialog = GemsRepository.getInstance()
        dialog.spendGems(cost.toInt())
    }

    /**
     * An empty selection means select all, and any selection means clear all.
     */
    private fun onSelectSwitchClick() {
        EventTracker.logEvent("select_switch", "click")
        val isEmpty = changeIconAdapter.selectIconList.isEmpty()
        if (isEmpty) {
            changeIconAdapter.selectAllIcon()
        } else {
            changeIconAdapter.clearSelectIconList()
        }
    }

    private fun onGuideButtonClick() {
        val scene = if (!isThemeDetail) {
            "icon_detail"
        } else {
            "theme_detail"
        }

        activity?.let { GuideIconActivity.start(it, scene) }
    }

    /**
     * Each emission of icons replaces the adapter list, switches the empty message, hides loading
     * and recomputes the unlock bar. For example, a VIP pack of 5 icons with 2 unlocked and no
     * subscription gives isAllInstall false, so the bar is shown. A non-VIP pack always hides it.
     */
    private fun initData() {
        lifecycleScope.launch {
            viewModel.icons.collect {
                if (it.isEmpty()) {
                    loadingViewModel.showMsg()
                } else {
                    loadingViewModel.hideMsg()
                }
                loadingViewModel.hideLoading()
                changeIconAdapter.setList(it)

                val isAllInstall = if (vip) {
                    it.all { f -> f.unlocked }
                } else {
                    true
                }
                if (vip && !isSubscribed()) {
                    initUnlockBtn(!isAllInstall)
                } else {
                    initUnlockBtn(false)
                }

            }
        }
        // The adapter's isVip flag is set before loadData, so rows built from the loaded icons see
        // it.
        lifecycleScope.launch {
            changeIconAdapter.isVip = vip
            loadingViewModel.showLoading()
            viewModel.loadData(icons, vip)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun gemsUnlock() {
        val data = changeIconAdapter.data
        if (data.isNotEmpty()) {
            lifecycleScope.launch {
                val job = async {
                    withContext(Dispatchers.Default) {
                        data.forEach {
                            viewModel.unlockIcon(it.img)
                            it.unlocked = true
                        }
                    }
                }
                job.await()
                changeIconAdapter.notifyDataSetChanged()
                initUnlockBtn(false)
            }
        }
    }

    /**
     * icons holds only the list passed in. setIcons has to run before initData for that list to
     * reach loadData.
     */
    fun getIcons(): List<Icon>? = icons

    fun setIcons(icons: List<Icon>?) {
        this.icons = icons
    }

    /**
     * The scene comes from the host activity's type, so it can differ from onGuideButtonClick,
     * which goes by isThemeDetail.
     */
    override fun getSource(): String {

        val scene = if (activity is ThemeDetailActivity) {
            "theme_detail"
        } else {
            "icon_detail"
        }
        return scene
    }

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentChangeIconBinding {
        return FragmentChangeIconBinding.inflate(inflater, container, false)
    }

    /**
     * The permission dialog currently shown, or null. It is set and cleared by the
     * showIconPermission collector.
     */
    var alertDialogFragment: AlertDialogFragment? = null

    /**
     * The adapter is released before super tears down the view it was bound to.
     */
    override fun onDestroyView() {
        dialogFragment = null
        changeIconAdapter.onDestroy()
        super.onDestroyView()
    }

    /**
     * Logs the show event again on becoming visible, but only when the fragment was opened with an
     * icon bean.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            val iconBean = arguments?.getParcelable<IconBean>(ICON)
            if (iconBean == null) {
                return
            }
            EventTracker.logEvent("get_icon", "show")
        }
    }

    override fun onPause() {
        super.onPause()
        viewModel.onPause()
    }

    /**
     * The view model's resume handling needs a context, so it is skipped while the fragment is
     * detached.
     */
    override fun onResume() {
        super.onResume()
        context?.let { viewModel.onResume(it) }
    }
}
