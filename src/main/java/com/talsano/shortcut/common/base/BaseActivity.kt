/*
 * Base for activities driven by a ViewBinding. onCreate inflates the binding, sets it as content,
 * styles the system bars and then calls initView and initObserves, in that order. Subclasses pick
 * the bar style by overriding isAlphaStatus and isWhiteStatus, and can read isPaused and isStopped
 * to see where the activity is in its lifecycle. Keyboard helpers show or hide the soft input for
 * an EditText.
 */
package com.talsano.shortcut.common.base

import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding
import com.talsano.shortcut.common.widget.StatusBarHelper
import com.magicwidget.themepack.iconchanger.allfree.R
import com.gyf.immersionbar.ImmersionBar

abstract class BaseActivity<Bind : ViewBinding> : AppCompatActivity() {
    private var _binding: Bind? = null
    lateinit var binding: Bind

    /**
     * isPaused is true between onPause and onResume, and isStopped is true between onStop and
     * onStart.
     */
    var isPaused = false
        private set
    var isStopped = false
        private set

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result: ActivityResult? -> }
        // Reading contentView is what creates binding, so it must come before initView, which can
        // then use binding.
        setContentView(contentView)
        initStatusBar()
        initView(savedInstanceState)
        initObserves()
    }

    open fun initStatusBar() {
        // Alpha takes precedence over white; with the defaults (false, true) StatusBarHelper is
        // used.
        if(isAlphaStatus()) {
            // Any styling error is swallowed so onCreate continues.
            try {
                val statusBar = ImmersionBar.with(this)
                // Colour 0 is fully transparent, letting content show under the status bar.
                statusBar.barParams.statusBarColor = 0
                statusBar.navigationBarColor(R.color.white)
                statusBar.statusBarDarkFont(true, 0.2f)
                statusBar.navigationBarDarkIcon(true)
                statusBar.navigationBarWithKitkatEnable(true)
                statusBar.navigationBarEnable(true)
                statusBar.barParams.fitsLayoutOverlapEnable = true
                statusBar.init()
            }catch (e:Exception){}
        } else if (isWhiteStatus()) {
            StatusBarHelper.applyStatusBar(this)
        }else{
            try {
                val statusBar = ImmersionBar.with(this)
                statusBar.statusBarColor(R.color.colorPrimaryDark)
                statusBar.barColor(R.color.colorPrimaryDark)
                statusBar.navigationBarColor(R.color.colorPrimaryDark)
                statusBar.statusBarDarkFont(true, 0.2f)
                statusBar.navigationBarDarkIcon(true)
                statusBar.navigationBarWithKitkatEnable(true)
                statusBar.navigationBarEnable(true)
                statusBar.barParams.fitsLayoutOverlapEnable = true
                statusBar.fitsSystemWindows(true)
                statusBar.init()
            }catch (e:Exception){}
        }
    }

    open fun isAlphaStatus(): Boolean {
        return false
    }

    open fun isWhiteStatus(): Boolean {
        return true
    }

    val contentView: View
        get() {
            // Each read inflates a new binding and replaces binding, so this getter is meant to be
            // read once, from onCreate.
            _binding = getViewBinding()
            binding = _binding as Bind
            return binding.root
        }

    abstract fun getViewBinding(): Bind

    abstract fun initView(savedInstanceState: Bundle?)

    abstract fun initObserves()

    fun hideKb(editText: EditText) {
        try {
            // Hides the cursor too; the keyboard is closed using the window token of the field.
            editText.isCursorVisible = false
            val imm = applicationContext.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(editText.windowToken, 0)
        } catch (ignored: Exception) {
        }
    }

    fun showKb(editText: EditText) {
        try {
            val vv = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            vv.showSoftInput(editText, 0)
        } catch (ignored: Exception) {
        }
    }

    public override fun onPause() {
        super.onPause()
        isPaused = true
    }

    public override fun onResume() {
        super.onResume()
        isPaused = false
    }

    public override fun onStart() {
        super.onStart()
        isStopped = false
    }

    public override fun onStop() {
        super.onStop()
        isStopped = true
    }

    public override fun onDestroy() {
        // Drops the nullable reference before the framework tears the activity down.
        _binding = null
        super.onDestroy()
    }
}
