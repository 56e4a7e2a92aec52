/*
 * Binds list rows that pair an installed app with a custom icon image: each row shows the app's
 * own icon and name, the chosen image or an add-photo placeholder, and either an install button or
 * an unlock button. The unlock button appears on locked rows for users who are not subscribed, and
 * it runs a rewarded ad. Install clicks and unlock results are not handled here; they are emitted
 * on the installIcon and unlock shared flows for a collector to act on. loadingAdPos is shared
 * between convert and the ad callbacks, so the row waiting on an ad keeps its spinner when
 * rebound. viewModel must hold a BaseActivity before unlock clicks do anything.
 */
package com.talsano.shortcut.app.icons.adapter

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.bumptech.glide.GenericTransitionOptions
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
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
import com.talsano.shortcut.databinding.ItemCustomIconBinding
import com.magicwidget.themepack.iconchanger.allfree.R
import com.singular.sdk.Singular
import adloader.RewardedAdListener
import extensions.throttleClicks
import iconmodel.IconData
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import analytics.FacebookLoggerHolder
import analytics.EventTracker

class CustomIconAdapter :
    BaseQuickAdapter<IconData, BaseBindViewHolder<ItemCustomIconBinding>>(R.layout.item_custom_icon) {


    /**
     * Only its activity is read here; while this is null, unlock clicks return before any ad is
     * requested.
     */
    var viewModel: ChangeIconViewModel? = null
    /**
     * Created with no replay and no buffer, so a value emitted while nothing collects is lost, and
     * emit suspends until every active collector has taken it.
     */
    private val _installIcon = MutableSharedFlow<IconData>()
    /**
     * Layout position of the row whose ad is in progress, or -1 when no ad is in progress; while
     * it is not -1, unlock clicks on every row are ignored.
     */
    var loadingAdPos = -1
    /**
     * The first value is true only if the ad granted its reward; it is false when the ad closed or
     * failed without a reward, or when showing was skipped on the detail page.
     */
    private val _unlock = MutableSharedFlow<Pair<Boolean, IconData>>()

    /**
     * Analytics are logged before the image check, so clicks with no image chosen are counted too;
     * only a non-empty img is emitted to collectors.
     */
    private fun installIcon(iconData: IconData) {
        EventTracker.logEvent("single_install", "click", "diy_icon", Bundle().apply {
            putString("pkgname", iconData.appInfo?.activityInfo?.packageName)
        })
        // Each conversion event is reported only once
        if (!PrefsUtils.getBoolean("sng_save", false)) {
            Singular.event("sng_save")
            PrefsUtils.putBoolean("sng_save", true)
        }
        // The Facebook flag is checked only once the logger is initialized, so a click made before
        // that leaves the event to be sent on a later click.
        if (FacebookLoggerHolder.isLoggerInitialized()) {
            if (!PrefsUtils.getBoolean("sng_save_fb", false)) {
                FacebookLoggerHolder.logger.logEvent("sng_save_fb")
                PrefsUtils.putBoolean("sng_save_fb", true)
            }
        }

        if (TextUtils.isEmpty(iconData.img)) {
            // Failures while showing the toast are swallowed, and the method still returns without
            // emitting.
            try {
                Toast.makeText(
                    ShortCutApplication.holder.application,
                    R.string.custom_please_select_icon,
                    Toast.LENGTH_SHORT
                ).show()
            } catch (e: Exception) {
            }
            return
        }
        // Launched on the app-wide scope because emit can suspend until collectors take the value,
        // which must not block the click handler.
        AppDispatchers.appScope.launch {
            _installIcon.emit(iconData)
        }
    }

    /**
     * Rows are recycled, so every view whose state depends on the data is set in both branches;
     * otherwise a row would keep another item's image, colours or buttons.
     */
    override fun convert(
        holder: BaseBindViewHolder<ItemCustomIconBinding>,
        iconData: IconData
    ) {
        holder.binding?.apply {
            val path = iconData.img

            if (!TextUtils.isEmpty(path)) {
                path?.let {
                    // Under low memory the cross-fade is dropped and the image appears without a
                    // transition.
                    val options = if (MemoryUtils.isLowMemory(context)) {
                        GenericTransitionOptions.withNoTransition<Drawable>()
                    } else {
                        DrawableTransitionOptions.withCrossFade()
                    }
                    // The image bypasses Glide's memory cache, so it is loaded again from its path
                    // on each bind.
                    Glide.with(context)
                        .load(it)
                        .transition(options)
                        .skipMemoryCache(true)
                        .placeholder(R.color.placeholder_color)
                        .into(ivCustomIcon)
                    ivCustomIcon.visibility = View.VISIBLE
                    flAddPhoto.visibility = View.GONE
                }

                btnInstall.setBackgroundResource(R.drawable.bg_change_icon_install_select)
                btnInstall.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.button_blue
                    )
                )
            } else {
                btnInstall.setBackgroundResource(R.drawable.bg_change_icon_install_unselect)
                btnInstall.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.white
                    )
                )
                ivCustomIcon.visibility = View.GONE
                flAddPhoto.visibility = View.VISIBLE
            }


            tvAppName.text = iconData.appInfo?.appName
            // label wins when set; otherwise the app name is shown twice.
            tvConvertName.text = iconData.label ?: iconData.appInfo?.appName

            // Cleared first so that if the cache lookup or icon load fails, a recycled row shows
            // no icon instead of the previous app's.
            ivAppIcon.setImageDrawable(null)
            iconData.appInfo?.let { appInfo ->
                try {
                    val packageName = appInfo.activityInfo.packageName

                    // Icons are cached as bitmaps keyed by package name; on a miss the icon is
                    // loaded through the package manager, converted, and stored if the conversion
                    // gave a bitmap.
                    var icon = AppIconCache.getInstance().getCachedIcon(packageName)
                    if (icon == null) {
                        val drawable = appInfo.activityInfo.loadIcon(
                            context.applicationContext.packageManager
                        )
                        icon = AppIconCache.getInstance().drawableToBitmap(drawable)

                        icon?.let {
                            AppIconCache.getInstance().putCachedIcon(packageName, it)
                        }
                    }
                    icon?.let {
                        ivAppIcon.setImageBitmap(it)
                    }
                } catch (e: Exception) {

                }
            }
            // INVISIBLE, unlike GONE, keeps the install button's space in the layout while the
            // unlock button shows.
            if (!iconData.unlocked && !isSubscribed()) {
                // A row rebound while its ad is loading keeps the spinner instead of the unlock
                // text.
                if (holder.layoutPosition == loadingAdPos) {
                    tvUnlock.visibility = View.GONE
                    lvLoading.visibility = View.VISIBLE
                } else {
                    tvUnlock.visibility = View.VISIBLE
                    lvLoading.visibility = View.GONE
                }
                btnUnlock.visibility = View.VISIBLE
                btnInstall.visibility = View.INVISIBLE
            } else {
                btnUnlock.visibility = View.GONE
                btnInstall.visibility = View.VISIBLE
            }

            // Listeners are attached again on every bind because they capture this bind's holder
            // and iconData.
            initListener(holder, this, iconData)
        }
    }

    private fun initListener(
        holder: BaseBindViewHolder<ItemCustomIconBinding>,
        binding: ItemCustomIconBinding,
        iconData: IconData
    ) {
        binding.btnInstall.throttleClicks {
            installIcon(iconData)
        }
        binding.btnUnlock.setOnClickListener {
            // Blocks a second ad request, both from this row while its spinner shows and from any
            // other row while loadingAdPos is set.
            if (binding.lvLoading.visibility == View.VISIBLE ||
                loadingAdPos != -1
            ) return@setOnClickListener
            EventTracker.logEvent("unlock_ad", "click", "diy_icon")
            // Checked before the spinner is shown, so no row is left spinning when there is no
            // usable activity.
            if (viewModel?.activity !is BaseActivity<*>) return@setOnClickListener
            binding.tvUnlock.visibility = View.GONE
            binding.lvLoading.visibility = View.VISIBLE
            loadingAdPos = holder.layoutPosition

            viewModel?.let {
                // Checked again and cast explicitly because activity belongs to another class and
                // cannot be smart-cast here.
                if (it.activity !is BaseActivity<*>)
                    return@setOnClickListener
                val activity = it.activity as BaseActivity<*>
                AdManager.showRewardAdWithListener(
                    activity,
                    object : RewardedAdListener() {

                        // Set by onAdReward and read when the ad closes or fails; each click
                        // creates a new listener, so each ad starts at false.
                        private var rewarded = false

                        override fun onAdLoaded(unitId: String) {
                            if (activity.isFinishing) {
                                return
                            }
                            // The counter is raised when the ad loads, even if the detail-page
                            // check below then stops it from showing.
                            VipDialogHelper.incrementCount(VipDialogHelper.sourceIcon)

                            // On the detail page the ad is only shown while icons are being selected
                            if (it.activity is ThemeDetailActivity &&
                                !(it.activity as ThemeDetailActivity).isSelectIcons
                            ) {
                                // Undoes the loading state and reports no reward, so the row can
                                // be tapped again.
                                binding.tvUnlock.visibility = View.VISIBLE
                                binding.lvLoading.visibility = View.GONE
                                loadingAdPos = -1
                                AppDispatchers.appScope.launch {
                                    _unlock.emit(false to iconData)
                                }
                                return
                            }
                            AdManager.showRewardAdWithLogging(activity, unitId)
                        }

                        // The holder may have been recycled to another position meanwhile. If the
                        // user tapped row 3 and the holder now shows row 5, pos is 3 and not 5, so
                        // row 3 is refreshed through notifyItemChanged. That rebind runs after
                        // loadingAdPos is reset below, so it draws without the spinner.
                        override fun onAdClosed(unitId: String) {
                            if (activity.isFinishing) {
                                return
                            }
                            val isRewarded = rewarded
                            val pos = loadingAdPos
                            if (holder.layoutPosition == pos) {
                                binding.tvUnlock.visibility = View.VISIBLE
                                binding.lvLoading.visibility = View.GONE
                            } else if (pos != -1) {
                                notifyItemChanged(pos)
                            }
                            loadingAdPos = -1
                            if (isRewarded) {
                                // The flag is set on the same object the list holds, so the
                                // refreshed row binds as unlocked and shows the install button.
                                iconData.unlocked = true
                                if (pos != -1) notifyItemChanged(pos)
                            }
                            AppDispatchers.appScope.launch {
                                _unlock.emit(isRewarded to iconData)
                            }
                            AdManager.showRewardAd(activity)
                        }

                        // Follows the same steps as onAdClosed after a timeout toast; a reward
                        // granted before the failure still unlocks the icon.
                        override fun onAdFailed(unitId: String) {
                            if (activity.isFinishing) {
                                return
                            }
                            AdManager.showRewardTimeoutToast(unitId)

                            val isRewarded = rewarded
                            val pos = loadingAdPos
                            if (holder.layoutPosition == pos) {
                                binding.tvUnlock.visibility = View.VISIBLE
                                binding.lvLoading.visibility = View.GONE
                            } else if (pos != -1) {
                                notifyItemChanged(pos)
                            }
                            loadingAdPos = -1
                            if (isRewarded) {
                                iconData.unlocked = true
                                if (pos != -1) notifyItemChanged(pos)
                            }
                            AppDispatchers.appScope.launch {
                                _unlock.emit(isRewarded to iconData)
                            }
                        }

                        // Only records the reward; the row and collectors are updated when the ad
                        // closes or fails.
                        override fun onAdReward(unitId: String) {
                            rewarded = true
                            if (!PrefsUtils.getBoolean("sng_rwd_rewarded", false)) {
                                Singular.event("sng_rwd_rewarded")
                                PrefsUtils.putBoolean("sng_rwd_rewarded", true)
                            }

                            if (FacebookLoggerHolder.isLoggerInitialized()) {
                                if (!PrefsUtils.getBoolean("fb_rwd_rewarded", false)) {
                                    FacebookLoggerHolder.logger.logEvent("fb_rwd_rewarded")
                                    PrefsUtils.putBoolean("fb_rwd_rewarded", true)
                                }
                            }
                        }
                    }
                )
            }
        }
    }

    /**
     * After this, unlock clicks return early; an ad already in progress still runs its callbacks.
     */
    fun onDestroy() {
        viewModel = null
    }

    /**
     * Read-only views of the private flows, so only this adapter can emit.
     */
    val installIcon: SharedFlow<IconData>
        get() = _installIcon.asSharedFlow()
    val unlock: SharedFlow<Pair<Boolean, IconData>>
        get() = _unlock.asSharedFlow()
}
