/*
 * Base fragment that, for users without a subscription, listens for the repository's not-enough
 * signal. It then either opens the gem center or unlocks content through the subclass. userVisible
 * follows onResume and onPause and gates the unlock.
 */
package base

import activity.GemsCenterActivity
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.viewbinding.ViewBinding
import com.talsano.shortcut.common.base.BaseFragment
import com.talsano.shortcut.common.subscribe.isSubscribed
import com.talsano.widget.fragment.WidgetsListFragment
import com.magicwidget.themepack.iconchanger.allfree.R
import repository.GemsRepository

abstract class GemsBaseFragment<Bind : ViewBinding> : BaseFragment<Bind>() {
    var userVisible = false

    abstract fun gemsUnlock()
    abstract fun getSource(): String

    override fun onPause() {
        super.onPause()
        userVisible = false
    }

    override fun onResume() {
        super.onResume()
        userVisible = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Subscribers get no observer. WidgetsListFragment always observes, and other fragments
        // observe only if their layout contains a gemsUnlock view.
        if (isSubscribed()) return
        val activity = activity ?: return
        if (this is WidgetsListFragment) {
            observerGemsNotEnough(activity)
            return
        }
        val gemsUnlock = binding.root.findViewById<View?>(R.id.gemsUnlock)
        gemsUnlock?.let { observerGemsNotEnough(activity) }
    }

    private fun observerGemsNotEnough(activity: FragmentActivity) {
        // The observer is bound to this fragment's view lifecycle, so it can fire while this
        // fragment is paused. That is why unlock is guarded.
        GemsRepository.getInstance().notEnough().observe(viewLifecycleOwner) { t: Boolean? ->
            if (t == null) return@observe
            if (t) {
                GemsCenterActivity.start(activity, getSource(), true)
            } else {
                // Unlock runs only while resumed and still attached to a fragment manager. A false
                // signal that arrives at any other time is dropped and not retried.
                if (userVisible && isAdded && !isDetached && getFragmentManager() != null) {
                    gemsUnlock()
                }
            }
        }
    }
}
