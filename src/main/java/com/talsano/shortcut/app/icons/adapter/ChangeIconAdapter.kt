/*
 * Binds IconData rows to item_change_icon views, loading each row's image with Glide and the
 * chosen app's icon through AppIconCache, and keeps the multi-selection in selectIconList. User
 * actions are not handled here: they are emitted on the shared flows selectIcons, installIcon,
 * editIcon and unlock for whoever collects them. In VIP mode, locked rows show an unlock button
 * that runs a rewarded ad through AdManager. loadingAdPos marks the single row waiting on that ad
 * and returns to -1 once the ad is skipped, closed or fails. Unlocking needs viewModel set to an
 * object whose activity is a BaseActivity, and onDestroy clears it.
 */
package com.talsano.shortcut.app.icons.adapter

import adloader.RewardedAdListener
import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import attribution.SingularTracker
import com.bumptech.glide.GenericTransitionOptions
import com.bumptech.glide.Glide
import com.bumptech.glide.TransitionOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.talsano.shortcut.ShortCutApplication
import com.talsano.shortcut.app.applist.manager.AppIconCache
import com.talsano.shortcut.app.detail.ThemeDetailActivity
import com.talsano.shortcut.app.icons.viewmodel.ChangeIconViewModel
import com.talsano.shortcut.app.vip.VipDialogHelper
import com.talsano.shortcut.common.ad.AdManager
import com.talsano.shortcut.common.base.BaseActivity
import com.talsano.shortcut.common.base.BaseBindViewHolder
import com.talsano.shortcut.common.subscribe.isSubscribed
import com.talsano.shortcut.common.utils.AppDispatchers
import com.talsano.shortcut.common.utils.MemoryUtils
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.shortcut.databinding.ItemChangeIconBinding
import com.magicwidget.themepack.iconchanger.allfree.R
import com.singular.sdk.internal.Utils
import extensions.throttleClicks
import analytics.FacebookLoggerHolder
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import iconmodel.IconData
import analytics.EventTracker

class ChangeIconAdapter : BaseQuickAdapter<IconData, BaseBindViewHolder<ItemChangeIconBinding>>(R.layout.item_change_icon) {
    /**
     * These flows have no replay or buffer, so emit suspends until current collectors take the
     * value, and a value emitted while nobody collects is lost.
     */
    private val _selectIcons = MutableSharedFlow<List<IconData>>()
    val selectIcons: SharedFlow<List<IconData>> get() = _selectIcons.asSharedFlow()
    /**
     * Only rows with a non-null appInfo are ever added, by setList, selectAllIcon or cbClick. The
     * list itself, not a copy, is what gets emitted.
     */
    val selectIconList = mutableListOf<IconData>()
    
    private val _installIcon = MutableSharedFlow<IconData>()
    val installIcon: SharedFlow<IconData> get() = _installIcon.asSharedFlow()
    private val _editIcon = MutableSharedFlow<Int>()
    val editIcon: SharedFlow<Int> get() = _editIcon.asSharedFlow()
    
    private val _unlock = MutableSharedFlow<Pair<Boolean, IconData>>()
    val unlock: SharedFlow<Pair<Boolean, IconData>> get() = _unlock.asSharedFlow()
    /**
     * -1 means no ad is pending. Otherwise it holds the layout position whose unlock button was
     * tapped, and convert shows lvLoading instead of tvUnlock at that position.
     */
    var loadingAdPos = -1

    var viewModel: ChangeIconViewModel? = null
    /**
     * When true, rows with unlocked false show btnUnlock instead of btnInstall unless
     * isSubscribed() is true, and their checkbox ignores taps.
     */
    var isVip: Boolean = false

    @SuppressLint("NotifyDataSetChanged")
    fun clearSelectIconList() {
        // Empties the selection, emits the empty list and then rebinds every row so all checkboxes
        // render unchecked.
        AppDispatchers.appScope.launch {
            selectIconList.clear()
            _selectIcons.emit(selectIconList)
            notifyDataSetChanged()
        }
    }

    fun onDestroy() {
        viewModel = null
    }

    /**
     * Selection is rebuilt from the new data: every item that already has an appInfo starts
     * selected. For example, 5 items of which 2 have apps leave selectIconList holding those 2.
     */
    final override fun setList(list: Collection<IconData>?) {
        selectIconList.clear()
        
        // 根据新数据更新选中状态
        if (list != null) {
            for (iconData in list) {
                if (iconData.appInfo != null) {
                    selectIconList.add(iconData)
                }
            }
        }

        // Launched rather than awaited, so collectors may see the new selection after
        // super.setList has already bound the rows.
        AppDispatchers.Default.launch { _selectIcons.emit(selectIconList) }
        super.setList(list)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun selectAllIcon() {
        AppDispatchers.appScope.launch {
            // contains relies on IconData equality, so items already selected are not added twice.
            data.forEach {
                if (it.appInfo != null && !selectIconList.contains(it)) {
                    selectIconList.add(it)
                }
            }
            // Emits and redraws whenever the list is non-empty after the pass, even if nothing new
            // was added. With no app-bound rows at all, nothing happens.
            if (selectIconList.isNotEmpty()) {
                _selectIcons.emit(selectIconList)
                notifyDataSetChanged()
            }
        }
    }

    override fun convert(
        holder: BaseBindViewHolder<ItemChangeIconBinding>,
        iconData: IconData,
    ) {
        // Without a binding nothing is drawn and no listeners are attached for this row.
        holder.binding?.let { binding ->
            iconData.img?.let { url ->
                val transitionOptions: TransitionOptions<*, in Drawable> = if (MemoryUtils.isLowMemory(context)) {
                    // On low memory the crossfade is skipped, and skipMemoryCache keeps these
                    // images out of Glide's memory cache in both cases.
                    GenericTransitionOptions.withNoTransition()
                } else {
                    DrawableTransitionOptions.withCrossFade()
                }
                
                Glide.with(context)
                    .load(url)
                    .transition(transitionOptions)
                    .skipMemoryCache(true)
                    .placeholder(R.color.placeholder_color)
                    .into(binding.ivChangeIcon)
            }
            
            // Load app icon with cache
            val appInfo = iconData.appInfo
            val isAppInstalled = appInfo != null
            if (appInfo != null) {
                // Clearing first stops a recycled view from keeping the previous row's app icon
                // when the lookup below fails or yields no bitmap.
                binding.ivAppIcon.setImageDrawable(null)
                try {
                    val packageName = appInfo.activityInfo.packageName
                    // Cached by package name. On a miss the icon is loaded through PackageManager,
                    // converted to a bitmap and stored. A null bitmap is neither cached nor shown.
                    var icon = AppIconCache.getInstance().getCachedIcon(packageName)
                    if (icon == null) {
                        val iconDrawable = appInfo.activityInfo.loadIcon(context.applicationContext.packageManager)
                        icon = AppIconCache.getInstance().drawableToBitmap(iconDrawable)
                        if (icon != null) {
                            AppIconCache.getInstance().putCachedIcon(packageName, icon)
                        }
                    }
                    if (icon != null) {
                        binding.ivAppIcon.setImageBitmap(icon)
                    }
                } catch (e: Exception) {
                    // Ignore icon loading errors
                }
            } else {
                // No app selected, show add icon
                binding.ivAppIcon.setImageResource(R.drawable.icon_add)
            }

            // A row without an app never renders as selected, even if the list holds it.
            val isSelect = isAppInstalled && selectIconList.contains(iconData)

            // btnInstall.isSelected also serves as the row's "has an app" flag, which installIcon
            // reads to choose between emitting and showing a toast.
            binding.btnInstall.isSelected = isAppInstalled
            binding.btnInstall.setTextColor(ContextCompat.getColor(binding.btnInstall.context, if (isAppInstalled) R.color.button_blue else R.color.white))

            // cb 状态
            binding.cb.isChecked = isSelect
            binding.cb.isSelected = isSelect

            // 未解锁的VIP图标显示解锁按钮，正在加载广告的位置显示加载动画
            if (isVip && !iconData.unlocked && !isSubscribed()) {
                // The match is by layout position, so the spinner stays with the position rather
                // than the item if rows move while the ad loads.
                if (holder.layoutPosition == loadingAdPos) {
                    binding.tvUnlock.visibility = View.GONE
                    binding.lvLoading.visibility = View.VISIBLE
                } else {
                    binding.lvLoading.visibility = View.GONE
                    binding.tvUnlock.visibility = View.VISIBLE
                }
                binding.btnUnlock.visibility = View.VISIBLE
                binding.btnInstall.visibility = View.INVISIBLE  // 使用INVISIBLE占位
            } else {
                binding.btnUnlock.visibility = View.GONE
                binding.btnInstall.visibility = View.VISIBLE
            }

            // Listeners are reattached on every bind because views are recycled. Each closure
            // captures this row's iconData and binding.
            initListener(holder, binding, iconData)
        }
    }

    /**
     * Wires the row's checkbox, install, icon area, edit and unlock views to this adapter's
     * handlers.
     */
    private fun initListener(
        holder: BaseBindViewHolder<ItemChangeIconBinding>,
        binding: ItemChangeIconBinding,
        iconData: IconData,
    ) {
        // 多选框：点击切换选中状态
        binding.cb.setOnClickListener { onCheckboxClick(this, iconData, binding, it) }
        
        // 按钮：单个安装功能
        binding.btnInstall.throttleClicks {
            installIcon(binding, iconData)
        }
        
        // 图标区域：未选择应用时触发编辑
        binding.cvAppIcon.setOnClickListener { onIconEditClick(iconData, this, holder, it) }
        
        // 编辑按钮：触发编辑
        binding.ivIconEdit.setOnClickListener { onEditButtonClick(this, holder, it) }
        
        binding.btnUnlock.setOnClickListener {
            // Only one ad runs at a time across the whole adapter. Any unlock tap on any row is
            // ignored while loadingAdPos is not -1.
            if (binding.lvLoading.visibility == View.VISIBLE || loadingAdPos != -1) return@setOnClickListener
            EventTracker.logEvent("unlock_ad", "click")
            // Checked before the spinner is shown, so without a suitable activity the row's UI
            // stays untouched.
            if (viewModel?.activity !is BaseActivity<*>) return@setOnClickListener
            binding.tvUnlock.visibility = View.GONE
            binding.lvLoading.visibility = View.VISIBLE
            loadingAdPos = holder.layoutPosition

            val vm = viewModel ?: return@setOnClickListener
            val activity = vm.activity as? BaseActivity<*> ?: return@setOnClickListener
            
            // 加载激励广告，加载完成后播放
            AdManager.showRewardAdWithListener(activity, object : RewardedAdListener() {
                // 是否已获得奖励
                var rewarded = false

                override fun onAdLoaded(unitId: String) {
                    if (activity.isFinishing) return
                    VipDialogHelper.incrementCount(VipDialogHelper.sourceIcon)
                    // 主题详情页未处于选择图标状态时不播放广告
                    val currentActivity = vm.activity
                    if (currentActivity is ThemeDetailActivity && !currentActivity.isSelectIcons) {
                        binding.tvUnlock.visibility = View.VISIBLE
                        binding.lvLoading.visibility = View.GONE
                        loadingAdPos = -1
                        // The ad is not shown in this case, and (false, iconData) is emitted so
                        // collectors treat it as not earned.
                        AppDispatchers.Default.launch {
                            _unlock.emit(Pair(false, iconData))
                        }
                        return
                    }
                    // Shows the loaded ad. Reward, close and failure then arrive at this same
                    // listener.
                    AdManager.showRewardAdWithLogging(activity, unitId)
                }

                override fun onAdClosed(unitId: String) {
                    if (activity.isFinishing) return
                    // Both values are captured before loadingAdPos is reset, because the code
                    // below needs the old position.
                    val earned = rewarded
                    val pos = loadingAdPos
                    // 恢复UI状态
                    if (holder.layoutPosition == pos) {
                        binding.tvUnlock.visibility = View.VISIBLE
                        binding.lvLoading.visibility = View.GONE
                    } else if (pos != -1) {
                        notifyItemChanged(pos)
                    }
                    loadingAdPos = -1
                    if (earned) {
                        // Marking the item unlocked in memory makes the rebind of pos hide the
                        // unlock button. viewModel.unlockIcon is given the image URL on a
                        // background dispatcher.
                        iconData.unlocked = true
                        if (pos != -1) notifyItemChanged(pos)
                        AppDispatchers.Default.async {
                            viewModel?.unlockIcon(iconData.img)
                        }
                    }
                    // 无论成功失败都发送事件
                    AppDispatchers.Default.launch {
                        _unlock.emit(Pair(earned, iconData))
                    }
                    // Called after every close that is not on a finishing activity, whether or not
                    // a reward was earned.
                    AdManager.showRewardAd(activity)
                }

                // Handles a reward granted before the failure the same way as onAdClosed does, but
                // does not call showRewardAd afterwards.
                override fun onAdFailed(unitId: String) {
                    if (activity.isFinishing) return
                    AdManager.showRewardTimeoutToast(unitId)
                    val earned = rewarded
                    val pos = loadingAdPos
                    // 恢复UI状态
                    if (holder.layoutPosition == pos) {
                        binding.tvUnlock.visibility = View.VISIBLE
                        binding.lvLoading.visibility = View.GONE
                    } else if (pos != -1) {
                        notifyItemChanged(pos)
                    }
                    loadingAdPos = -1
                    if (earned) {
                        iconData.unlocked = true
                        if (pos != -1) notifyItemChanged(pos)
                        AppDispatchers.Default.async {
                            viewModel?.unlockIcon(iconData.img)
                        }
                    }
                    // 无论成功失败都发送事件
                    AppDispatchers.Default.launch {
                        _unlock.emit(Pair(earned, iconData))
                    }
                }

                override fun onAdReward(unitId: String) {
                    rewarded = true
                    // The prefs flag limits this event to one send. It is written even when the
                    // tracker is not initialized or throws, so the event is then not tried again.
                    if (!PrefsUtils.getBoolean("sng_rwd_rewarded", false)) {
                        try {
                            if (SingularTracker.isInitialized()) {
                                if (Utils.isEmptyOrNull("sng_rwd_rewarded")) {
                                    SingularTracker.logger.error("Event name can not be null or empty")
                                } else {
                                    SingularTracker.instance.logEvent("sng_rwd_rewarded", null)
                                }
                            }
                        } catch (e: RuntimeException) {
                            SingularTracker.reportException(e)
                            SingularTracker.logger.error("Exception", e)
                        }
                        PrefsUtils.putBoolean("sng_rwd_rewarded", true)
                    }
                    // Here the flag is written only after a send, so an uninitialized logger means
                    // the event is tried on later rewards.
                    if (FacebookLoggerHolder.isLoggerInitialized() && !PrefsUtils.getBoolean("fb_rwd_rewarded", false)) {
                        FacebookLoggerHolder.logger.logEvent("fb_rwd_rewarded")
                        PrefsUtils.putBoolean("fb_rwd_rewarded", true)
                    }
                }
            })
        }
    }

    /**
     * The position is read when the coroutine runs and emitted as an Int, so collectors get a
     * layout position, not the IconData.
     */
    private fun editClick(holder: BaseBindViewHolder<ItemChangeIconBinding>) {
        AppDispatchers.Default.launch {
            val pos = holder.layoutPosition
            _editIcon.emit(pos)

            EventTracker.logEvent("icon_self", "click")
        }
    }

    private fun installIcon(
        binding: ItemChangeIconBinding,
        iconData: IconData,
    ) {
        // pkgname is null when no app is chosen for this row.
        EventTracker.logEvent(
            "single_install",
            "click",
            Bundle().apply { putString("pkgname", iconData.appInfo?.activityInfo?.packageName) },
        )

        // The same send-once pattern as in onAdReward: sng_save is marked done even if logging was
        // skipped or threw.
        if (!PrefsUtils.getBoolean("sng_save", false)) {
            try {
                if (SingularTracker.isInitialized()) {
                    if (!Utils.isEmptyOrNull("sng_save")) {
                        SingularTracker.instance.logEvent("sng_save", null)
                    }
                }
            } catch (e: RuntimeException) {
                SingularTracker.reportException(e)
            }
            PrefsUtils.putBoolean("sng_save", true)
        }
        if (FacebookLoggerHolder.isLoggerInitialized() && !PrefsUtils.getBoolean("sng_save_fb", false)) {
            FacebookLoggerHolder.logger.logEvent("sng_save_fb")
            PrefsUtils.putBoolean("sng_save_fb", true)
        }

        // Set in convert from appInfo presence, and also by cbClick when a row is checked.
        if (binding.btnInstall.isSelected) {
            AppDispatchers.Default.launch { _installIcon.emit(iconData) }
        } else {
            try {
                // Uses the application context, and any failure to show the toast is swallowed.
                Toast.makeText(ShortCutApplication.holder.application, R.string.select_app, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                /*ignore*/
            }
        }
    }

    private fun cbClick(
        iconData: IconData,
        binding: ItemChangeIconBinding,
    ) {
        // VIP检查逻辑：如果是VIP模式、图标锁定且未订阅，不允许点击
        if (iconData.appInfo == null || (isVip && !iconData.unlocked && !isSubscribed())) return

        EventTracker.logEvent("icon_status", "click")
        // 多选框：切换选中状态并更新selectIconList
        binding.cb.isSelected = !binding.cb.isSelected
        binding.cb.isChecked = binding.cb.isSelected
        
        if (binding.cb.isSelected) {
            binding.btnInstall.isSelected = true
            selectIconList.add(iconData)
        } else {
            // remove drops the first element equal to iconData.
            selectIconList.remove(iconData)
        }
        
        // 发送数据变更事件
        AppDispatchers.Default.launch { _selectIcons.emit(selectIconList) }
    }

    /**
     * Static entry points that the listeners in initListener route clicks through.
     */
    companion object {
        @JvmStatic
        fun onEditButtonClick(adapter: ChangeIconAdapter, holder: BaseBindViewHolder<*>, v: View) {
            // The cast is unchecked. Holders passed in from initListener are always this adapter's
            // ItemChangeIconBinding holders.
            @Suppress("UNCHECKED_CAST")
            adapter.editClick(holder as BaseBindViewHolder<ItemChangeIconBinding>)
        }
        @JvmStatic
        fun onCheckboxClick(adapter: ChangeIconAdapter, iconData: IconData, binding: ItemChangeIconBinding, v: View) {
            adapter.cbClick(iconData, binding)
        }

        @JvmStatic
        fun onIconEditClick(iconData: IconData, adapter: ChangeIconAdapter, holder: BaseBindViewHolder<*>, v: View) {
            // The icon area starts an edit only when no app is chosen. With an app bound, tapping
            // it does nothing.
            if (iconData.appInfo == null) {
                onEditButtonClick(adapter, holder, v)
            }
        }
    }
}
