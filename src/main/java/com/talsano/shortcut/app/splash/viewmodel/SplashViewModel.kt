/*
 * Drives the splash screen's progress bar while an app-open ad loads. start begins the remote
 * config fetch, asks the ad loader for the "splashAppopen" slot and posts a main-thread tick every
 * LOADING_PB_PERIOD ms. Each tick adds the measured real time multiplied by step to effectElapsed
 * and reports it to the SplashLoadListener. An ad load, an ad failure or passing adTimeoutDuration
 * switches step to FAST_STEP so the bar fills sooner. Reaching pageTimeoutDuration calls onTimeout
 * and then stop, while closing the ad sends the activity straight to the main screen.
 */
package com.talsano.shortcut.app.splash.viewmodel

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.log.Logger
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.talsano.shortcut.app.splash.activity.SplashActivity
import com.talsano.shortcut.common.ad.AdManager
import com.talsano.shortcut.common.config.RemoteConfigRepository
import com.talsano.shortcut.common.utils.ActivityStack
import com.synovik.mediation.model.Slot
import ad.slot.AdConfig
import ad.slot.SlotCache
import adlistener.AdListener2
import adloader.AppOpenLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashViewModel : ViewModel() {


    /**
     * onTimeout, onDataLoadCompleted and each tick return early once this is true; stop sets it
     * and start clears it.
     */
    private var stopped: Boolean = false

    fun start(activity: SplashActivity) {
        initRemoteConfig()
        // With pageTimeoutDuration left at 0, start times out at once; the preload check here
        // reads realElapsed and adLoadCompleted as an earlier run left them, before they are reset
        // below.
        if (pageTimeoutDuration <= 0 || isPreloadCompleted) {
            onTimeout()
            return
        }

        // lastTime is the base for the first tick's delta, and both elapsed counters restart at
        // zero with the slow step.
        lastTime = SystemClock.elapsedRealtime()

        realElapsed = 0
        effectElapsed = 0
        step = INIT_STEP

        stopped = false


        loadListener?.onStart()

        loadAppOpenAd(activity)

        // Only the first tick is posted here; the runnable reposts itself until the bar is full or
        // stop runs.
        handler.postDelayed(loadingPBRunnable, LOADING_PB_PERIOD)
    }

    private fun initRemoteConfig() {
        // Remote config setup is skipped when the main activity is already on the stack.
        if (ActivityStack.hasMainActivity()) {
            return
        }
        viewModelScope.launch {

            initNecessary()
        }
    }

    /**
     * Runs on the IO dispatcher and applies default settings before any fetch.
     */
    private suspend fun initNecessary(): Unit = withContext(Dispatchers.IO) {
        Log.d("RemoteConfigRepository", "init")
        val settings = FirebaseRemoteConfigSettings.Builder()
            .build()
        RemoteConfigRepository.getRemoteConfig().setConfigSettingsAsync(settings)
        // Fetch only once: skip when a fetch already finished or is still running
        if (!RemoteConfigRepository.fetched && !RemoteConfigRepository.fetching) {
            RemoteConfigRepository.fetching = true
            SystemClock.elapsedRealtime()
            Log.w("RemoteConfigRepository", "fetchAndActivate")
            // The completion listener clears fetching and stores whether the fetch succeeded, so
            // after a failure fetched stays false and a later start can fetch again.
            RemoteConfigRepository.getRemoteConfig().fetchAndActivate()
                .addOnCompleteListener { RemoteConfigRepository.fetching = false; RemoteConfigRepository.fetched = it.isSuccessful }
        } else {
            Log.w(
                "RemoteConfigRepository",
                "fetched ${RemoteConfigRepository.fetched} fetching ${RemoteConfigRepository.fetching}"
            )
        }
    }

    private val isPreloadCompleted: Boolean
        get() = isAdLoadCompletedOrTimeout

    /**
     * With adTimeoutDuration at 0, this becomes true on the first tick that measures any elapsed
     * time, even if no ad callback has arrived.
     */
    private val isAdLoadCompletedOrTimeout: Boolean
        get() = adLoadCompleted || realElapsed > adTimeoutDuration

    private var adLoadCompleted: Boolean = false

    private fun loadAppOpenAd(activity: SplashActivity) {
        val listener: AdListener2 = object : AdListener2() {
            // Closing the shown ad finishes the ad activities and navigates to main directly,
            // without waiting for the progress bar to fill.
            override fun onAdClosed(unitId: String) {
                ActivityStack.finishAdActivities()
                adLoadCompleted = true
                activity.isAppOpenShown = false
                activity.gotoMain()


            }

            // Failure and load both just mark the ad phase done and speed up the bar; neither
            // shows the ad here.
            override fun onAdFailed(unitId: String) {
                adLoadCompleted = true
                checkIfLoadCompleted()
            }

            override fun onAdLoaded(unitId: String) {
                adLoadCompleted = true
                checkIfLoadCompleted()
            }
        }

        val sdk: AdConfig? = AdManager.initAndGetSdk()
        val loader: AppOpenLoader? = sdk?.appOpenLoader
        // With no loader no callback fires, so only realElapsed passing adTimeoutDuration ends the
        // ad phase.
        if (loader != null) {

            Logger.log("sdk loadAppOpenAd " + "splashAppopen")
            var slot: Slot?
            val slotCache: SlotCache? = loader.slotCache
            // A missing cache, an empty cache or a disabled ad policy is reported as a failure, so
            // the bar speeds up instead of waiting for the ad timeout.
            if (slotCache != null && slotCache.hasSlots() && !loader.adPolicy.isDisabled) {
                slot = slotCache.getSlot("splashAppopen")
                // A slot whose unit list is null or empty is treated as missing.
                if (slot?.slotUnits.isNullOrEmpty()) {
                    slot = null
                }

                if (slot != null) {
                    val requiredLevel: Int =
                        slotCache.nextRequiredLevel(slot, -1)
                    loader.loadSlot(slot, requiredLevel, listener)
                } else {
                    Logger.log("sdk slotUnit is null")
                    listener.onAdFailed("splashAppopen")
                }
            } else {
                Logger.log("sdk mSlots null")
                listener.onAdFailed("splashAppopen")
            }
        }
    }

    /**
     * Called from the ad callbacks; the step switches to fast only when isPreloadCompleted holds.
     */
    private fun checkIfLoadCompleted() {
        if (!isPreloadCompleted) {
            return
        }

        onDataLoadCompleted()
    }


    private fun onTimeout() {
        if (stopped) {
            return
        }

        // The listener is told before stop, and stop then sets stopped, so a second timeout does
        // nothing.
        loadListener?.onTimeout()
        stop()
    }

    private fun onDataLoadCompleted() {
        if (stopped) {
            return
        }

        step = FAST_STEP
    }


    fun stop() {
        if (stopped) {
            return
        }

        stopped = true
        // A null token removes every runnable and message pending on this handler, including the
        // next scheduled tick.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Real-time limit in ms for the ad phase; it is compared with realElapsed, not with
     * effectElapsed.
     */
    var adTimeoutDuration: Long = 0

    // Advances the shown progress every period; it runs faster once preloading has finished
    private val loadingPBRunnable: Runnable = object : Runnable {
        // Example: with pageTimeoutDuration 3000 and the ad loaded after 1000 ms, effectElapsed is
        // near 1000; at 80 per 10 ms tick the remaining 2000 take about 250 ms, so the page ends
        // near 1250 ms instead of 3000.
        override fun run() {
            if (stopped) {
                return
            }

            val curTime: Long = SystemClock.elapsedRealtime()
            // The delta is measured rather than assumed to be LOADING_PB_PERIOD, because posted
            // runnables can run late when the main thread is busy.
            val detlaTime: Long = curTime - lastTime
            lastTime = curTime

            realElapsed += detlaTime

            if (isPreloadCompleted) {
                step = FAST_STEP
            }

            effectElapsed += detlaTime * step

            loadListener?.onProgress(effectElapsed, pageTimeoutDuration)

            // The last onProgress value can overshoot pageTimeoutDuration by up to one tick's
            // growth before onTimeout runs.
            if (effectElapsed < pageTimeoutDuration) {
                handler.postDelayed(this, LOADING_PB_PERIOD)
            } else {
                onTimeout()
            }
        }
    }


    /**
     * Only one listener is held; callbacks before setLoadListener are dropped.
     */
    private var loadListener: SplashLoadListener? = null

    fun setLoadListener(listener: SplashLoadListener) {
        this.loadListener = listener
    }

    interface SplashLoadListener {
        fun onStart()

        fun onProgress(effectElapsed: Long, pageTimeoutDuration: Long)

        fun onTimeout()
    }

    companion object {
        /**
         * Tick period in ms; the step multiplies real time into effect time, so FAST_STEP fills
         * the bar eight times faster than INIT_STEP.
         */
        const val LOADING_PB_PERIOD: Long = 10

        const val INIT_STEP: Int = 1
        const val FAST_STEP: Int = 8
    }


    var pageTimeoutDuration: Long = 0

    /**
     * The main looper means ticks and listener callbacks run on the UI thread.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    private var lastTime: Long = 0

    private var step: Int = INIT_STEP

    private var realElapsed: Long = 0
    private var effectElapsed: Long = 0
}
