/*
 * Shows a full-screen splash with a loading animation and holds startup until the privacy choice
 * is made. SplashViewModel then reports progress and a timeout through a listener. On timeout the
 * splash tries to show a "splashAppopen" app-open ad, waits one second, and goes to MainActivity
 * unless an ad activity is on the stack. On stop, ActivityStack state decides whether the splash
 * removes itself, stops the view model and closes ad activities.
 */
package com.talsano.shortcut.app.splash.activity

import analytics.EventTracker
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.talsano.shortcut.MainActivity
import com.talsano.shortcut.ShortCutApplication
import com.talsano.shortcut.app.privacy.PrivacyDialogFragment
import com.talsano.shortcut.app.splash.viewmodel.SplashViewModel
import com.talsano.shortcut.common.ad.AdManager
import com.talsano.shortcut.common.base.BaseActivity
import com.talsano.shortcut.common.utils.ActivityStack
import com.talsano.shortcut.databinding.ActivitySplashBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.privacy.PrivacyHelper

class SplashActivity : BaseActivity<ActivitySplashBinding>() {
  private val viewModel by viewModels<SplashViewModel>()

  /**
   * gotoMain returns early while this is true.
   */
  var isAppOpenShown = false

  companion object {
    /**
     * Both timeouts are in milliseconds and are handed to the view model in onPrivacyAccept.
     */
    private const val MAX_AD_LOAD_DURATION = 8_000L

    private const val MAX_PAGE_LOAD_DURATION = 8_000L
  }

  override fun getViewBinding(): ActivitySplashBinding =
      ActivitySplashBinding.inflate(layoutInflater)

  override fun initView(savedInstanceState: Bundle?) {
    ShortCutApplication.holder.application.resumed = true
    EventTracker.logEvent("splash", "show")
    // Failures while hiding the system bars are only printed, so startup goes on.
    try {
      window.setFlags(
          WindowManager.LayoutParams.FLAG_FULLSCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN
      )
      window.decorView.systemUiVisibility = (
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        or View.SYSTEM_UI_FLAG_FULLSCREEN
        or View.SYSTEM_UI_FLAG_IMMERSIVE
        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
      )
    } catch (e: Exception) {
      e.printStackTrace()
    }

    // Declining the privacy dialog finishes the activity without ever starting the load.
    if (PrivacyHelper.shouldShowPrivacy(this, true)) {
      PrivacyHelper.showPrivacyDialog(supportFragmentManager, object :
          PrivacyDialogFragment.PrivacyListener {
        override fun onPrivacyChoice(accepted: Boolean) {
          if (accepted) onPrivacyAccept() else finish()
        }
      })
    } else {
      onPrivacyAccept()
    }
  }

  override fun initObserves() {
  }

  override fun onBackPressed() {
  }

  override fun onStop() {
    super.onStop()
    // While an ad activity is on the stack the splash is left untouched, so an ad shown over it
    // keeps it alive.
    val hasAdActivity = ActivityStack.hasAdActivity()
    if (hasAdActivity) {
      return
    }
    // hasAdActivity is already false here, so only an existing MainActivity picks this branch,
    // which also drops the splash from ActivityStack.
    if (ActivityStack.hasMainActivity() && !hasAdActivity) {
      ActivityStack.setCurrentActivity(null)
      ActivityStack.activities.remove(this)
      viewModel.stop()
      ActivityStack.finishAdActivities()
      finish()
    } else if (!isFinishing) {
      viewModel.stop()
      ActivityStack.finishAdActivities()
      finish()
    }
  }

  private fun load() {
    viewModel.setLoadListener(object : SplashViewModel.SplashLoadListener {
      override fun onStart() {
      }

      override fun onProgress(progress: Long, max: Long) {
        // Multiplying by 1F forces float division, so progress 4000 of max 8000 gives 0.5 rather
        // than 0.
        binding.loadingLottie.progress = progress * 1F / max
      }

      override fun onTimeout() {
        val sdk = AdManager.initAndGetSdk()
        // True only when the slot has at least one unit; any null along the chain gives false and
        // goes straight to main.
        val loadTimeout = sdk?.slotCache?.getSlot("splashAppopen")?.slotUnits.isNullOrEmpty() == false
        if (loadTimeout) {
          lifecycleScope.launch {
            withContext(Dispatchers.Main) {
              // Skips the ad attempt if the activity has already stopped.
              if (!isStopped) {
                val sdk = AdManager.initAndGetSdk()
                sdk?.let { bundle ->
                  val slotCache = bundle.slotCache
                  if (slotCache.hasSlots() && bundle.sdk?.isDisabled == false) {
                    val slot = slotCache.getSlot("splashAppopen")
                    if (slot?.slotUnits != null && slot.slotUnits!!.isNotEmpty()) {
                      // Units are tried in order, and only the first one with a supporting, ready
                      // adapter is shown.
                      for (unit in slot.slotUnits!!) {
                        val adapter = bundle.sdk!!.adapters!!.firstOrNull {
                          it.isSupported(unit.adSource) && it.isAppOpenReady(unit.unitId)
                        }
                        if (adapter != null) {
                          adapter.showAppOpen(this@SplashActivity, unit.unitId)
                          break
                        }
                      }
                    }
                  }
                }
              }
            }
            // After one second the splash leaves only if no ad activity has appeared; otherwise it
            // stays under the ad.
            delay(1000)
            if (!ActivityStack.hasAdActivity()) {
              isAppOpenShown = false
              gotoMain()
            }
          }
        } else {
          isAppOpenShown = false
          gotoMain()
        }
      }
    })
    viewModel.start(this)
  }

  private fun onPrivacyAccept() {
    binding.loadingLottie.also {
      it.visibility = android.view.View.VISIBLE
      it.progress = 0.01f
    }
    viewModel.pageTimeoutDuration = MAX_PAGE_LOAD_DURATION
    viewModel.adTimeoutDuration = MAX_AD_LOAD_DURATION
    load()
  }

  fun gotoMain() {
    if (isAppOpenShown) return
    val source = intent?.getStringExtra("source")
    // An existing MainActivity or a "widget" source just closes the splash without starting a new
    // MainActivity.
    if (ActivityStack.hasMainActivity() || "widget" == source) {
      finish()
      return
    }
    startActivity(Intent(this, MainActivity::class.java))
    finish()
  }

  override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
    // Back and home key presses are consumed, so they cannot leave the splash.
    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
      return true
    }
    return super.onKeyDown(keyCode, event)
  }

  override fun onDestroy() {
    super.onDestroy()
    EventTracker.logEvent("splash", "close")
  }
}
