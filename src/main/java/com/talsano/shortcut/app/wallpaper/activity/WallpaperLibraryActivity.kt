/*
 * The grid is filled from the library view model's list, and each tap builds a new bottom sheet
 * whose buttons go through the companion's handlers to WallpaperViewModel. Any emission of that
 * view model's progress flow shows the sheet's progress bar; its result flow hides the bar and, on
 * success, toasts and dismisses the sheet. A live wallpaper goes out through launcher, and the
 * returned result code goes back to the same view model. bottomSheetDialog and progressBar are set
 * only while a sheet is open, and its dismiss listener clears both.
 */
package com.talsano.shortcut.app.wallpaper.activity

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.magicwidget.themepack.iconchanger.allfree.R
import com.talsano.shortcut.app.wallpaper.adapter.WallpaperAdapter
import com.talsano.shortcut.app.wallpaper.model.Wallpaper
import com.talsano.shortcut.app.wallpaper.utils.WallpaperManager
import com.talsano.shortcut.app.wallpaper.viewmodel.WallpaperLibraryViewModel
import com.talsano.shortcut.app.wallpaper.viewmodel.WallpaperViewModel
import com.talsano.shortcut.common.base.BaseActivity
import com.talsano.shortcut.databinding.ActivityWallpaperLibraryBinding
import com.talsano.widget.dialog.BaseBottomSheetDialog
import kotlinx.coroutines.launch

/**
 * The wallpapers the user saved: the local library (WallpaperManager) and, when signed in, the
 * ones stored with the account. A tap opens the save sheet (home, lock, both, or live for a
 * video); the delete icon removes one here and from the account.
 */
class WallpaperLibraryActivity : BaseActivity<ActivityWallpaperLibraryBinding>() {

    /**
     * Each handler takes the activity as its first argument and forwards the choice to that
     * activity's wallpaperViewModel or sheet.
     */
    companion object {
        @JvmStatic
        fun onSetLiveClick(activity: WallpaperLibraryActivity, wallpaper: Wallpaper, view: View) {
            // The live option passes launcher, so the result of the activity it starts comes back
            // through the callback registered on launcher.
            activity.wallpaperViewModel.setVideoWallpaper(activity, wallpaper, activity.launcher)
        }

        @JvmStatic
        fun onSetHomeClick(activity: WallpaperLibraryActivity, wallpaper: Wallpaper, view: View) {
            activity.wallpaperViewModel.setWallpaper(activity, wallpaper, WallpaperViewModel.HOME_SCREEN)
        }

        @JvmStatic
        fun onSetLockClick(activity: WallpaperLibraryActivity, wallpaper: Wallpaper, view: View) {
            activity.wallpaperViewModel.setWallpaper(activity, wallpaper, WallpaperViewModel.SCREEN_LOCK)
        }

        @JvmStatic
        fun onSetAllClick(activity: WallpaperLibraryActivity, wallpaper: Wallpaper, view: View) {
            activity.wallpaperViewModel.setWallpaper(activity, wallpaper, WallpaperViewModel.ALL)
        }

        @JvmStatic
        fun onCloseClick(activity: WallpaperLibraryActivity, view: View) {
            // Dismissing runs the dismiss listener set in showSetSheet, which clears
            // bottomSheetDialog and progressBar.
            activity.bottomSheetDialog?.dismiss()
        }

        /** The sheet opens fully expanded, over a transparent container. */
        @JvmStatic
        fun onBottomSheetShow(activity: WallpaperLibraryActivity, sheet: FrameLayout, dialog: DialogInterface) {
            sheet.setBackgroundResource(android.R.color.transparent)
            BottomSheetBehavior.from(sheet).state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    private val viewModel by viewModels<WallpaperLibraryViewModel>()
    val wallpaperViewModel by viewModels<WallpaperViewModel>()

    /**
     * One adapter for the activity's life; the list flow replaces its data and deletes remove rows
     * from it.
     */
    private val adapter = WallpaperAdapter()

    var bottomSheetDialog: BaseBottomSheetDialog? = null
    private var progressBar: View? = null

    /**
     * registerForActivityResult has to be called before the activity reaches STARTED, so launcher
     * is a field set at construction rather than in showSetSheet.
     */
    val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        wallpaperViewModel.setVideoWallpaperResult(it.resultCode)
    }

    override fun getViewBinding(): ActivityWallpaperLibraryBinding =
        ActivityWallpaperLibraryBinding.inflate(layoutInflater)

    override fun initView(savedInstanceState: Bundle?) {
        binding.ivBack.setOnClickListener { finish() }
        // Three columns.
        binding.rvWallpapers.layoutManager = GridLayoutManager(this, 3)
        binding.rvWallpapers.adapter = adapter
        // getOrNull with a safe cast drops a position outside the data or an item that is not a
        // Wallpaper, so the tap then does nothing.
        adapter.setOnItemClickListener { _, _, position ->
            (adapter.data.getOrNull(position) as? Wallpaper)?.let(::showSetSheet)
        }
        adapter.addChildClickViewIds(R.id.ivDel)
        adapter.setOnItemChildClickListener { _, _, position ->
            val wallpaper = adapter.data.getOrNull(position) as? Wallpaper ?: return@setOnItemChildClickListener
            // The wallpaper is deleted from WallpaperManager first, then its row is removed. The
            // empty label is worked out again from the adapter: deleting the only item leaves no
            // data and shows tvEmpty.
            WallpaperManager.deleteWallpaper(wallpaper)
            adapter.removeAt(position)
            binding.tvEmpty.visibility = if (adapter.data.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    override fun initObserves() {
        lifecycleScope.launch {
            // Each emission replaces the whole adapter list; an empty list shows tvEmpty.
            viewModel.wallpaperList.collect { list ->
                adapter.setList(list)
                binding.tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            }
        }
        lifecycleScope.launch {
            // progressBar is null when no sheet is open, so a progress emission then changes
            // nothing.
            wallpaperViewModel.progress.collect { progressBar?.visibility = View.VISIBLE }
        }
        lifecycleScope.launch {
            // The bar is hidden on both outcomes; a failure shows no toast and leaves the sheet
            // open so the user can pick again.
            wallpaperViewModel.result.collect { (success, type) ->
                progressBar?.visibility = View.GONE
                if (!success) return@collect
                // HOME_SCREEN and SCREEN_LOCK have their own messages; any other type, ALL
                // included, gets the all-screens message.
                val message = when (type) {
                    WallpaperViewModel.HOME_SCREEN -> R.string.set_wallpaper_success
                    WallpaperViewModel.SCREEN_LOCK -> R.string.set_wallpaper_lock_success
                    else -> R.string.set_wallpaper_all_success
                }
                Toast.makeText(this@WallpaperLibraryActivity, message, Toast.LENGTH_SHORT).show()
                bottomSheetDialog?.dismiss()
            }
        }
        viewModel.loadData()
    }

    private fun showSetSheet(wallpaper: Wallpaper) {
        // A second tap while a sheet is showing is ignored, so only one sheet and one progressBar
        // exist at a time.
        if (bottomSheetDialog?.isShowing == true) return
        val dialog = BaseBottomSheetDialog(this)
        val view = View.inflate(this, R.layout.dialog_bottom_sheet_set_wallpaper, null)
        dialog.setContentView(view)
        // The collectors in initObserves reach this sheet's bar through this field.
        progressBar = view.findViewById(R.id.progressBar)
        // An empty listener makes the bar clickable, so a tap on it is used up instead of going to
        // the views behind it.
        progressBar?.setOnClickListener { }
        val tvSetWallpaper = view.findViewById<TextView>(R.id.tvSetWallpaper)
        val tvSetScreenLock = view.findViewById<TextView>(R.id.tvSetScreenlock)
        val tvSetAll = view.findViewById<TextView>(R.id.tvSetAll)
        val tvSetLiveWallpaper = view.findViewById<TextView>(R.id.tvSetLiveWallpaper)
        // Each listener captures the wallpaper this sheet was opened for.
        view.findViewById<View>(R.id.tvClose).setOnClickListener { onCloseClick(this, it) }
        tvSetWallpaper.setOnClickListener { onSetHomeClick(this, wallpaper, it) }
        tvSetScreenLock.setOnClickListener { onSetLockClick(this, wallpaper, it) }
        tvSetAll.setOnClickListener { onSetAllClick(this, wallpaper, it) }
        tvSetLiveWallpaper.setOnClickListener { onSetLiveClick(this, wallpaper, it) }
        // A video offers only the live option, an image never does; lock and both need API 24.
        if (!wallpaper.videoUrl.isNullOrEmpty()) {
            tvSetWallpaper.visibility = View.GONE
            tvSetScreenLock.visibility = View.GONE
            tvSetAll.visibility = View.GONE
        } else {
            tvSetLiveWallpaper.visibility = View.GONE
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                tvSetScreenLock.visibility = View.GONE
                tvSetAll.visibility = View.GONE
            }
        }
        // The Material container view is looked up in the show listener, once the dialog has laid
        // out its window.
        dialog.setOnShowListener { shown ->
            dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
                ?.let { onBottomSheetShow(this, it, shown) }
        }
        // Clearing both lets the next tap open a new sheet and keeps the result flow away from a
        // closed sheet's bar.
        dialog.setOnDismissListener {
            bottomSheetDialog = null
            progressBar = null
        }
        // Set before show, so a fast second tap already sees a sheet and returns.
        bottomSheetDialog = dialog
        dialog.show()
    }
}
