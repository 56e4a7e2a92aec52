/*
 * Base for fragments using a ViewBinding. The binding is inflated in onCreateView, subclass setup
 * runs in onViewCreated once the view exists, and the nullable reference is cleared in
 * onDestroyView.
 */
package com.talsano.shortcut.common.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

abstract class BaseFragment<Bind : ViewBinding> : Fragment() {
    private var _binding: Bind? = null
    lateinit var binding: Bind

    abstract fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): Bind

    abstract fun initView(savedInstanceState: Bundle?)

    abstract fun initObserves()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = getViewBinding(inflater, container)
        // Assigned anew each time the view is recreated, for example when returning from the back
        // stack.
        binding = _binding as Bind
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initView runs before initObserves, so observers can rely on views already being set up.
        initView(savedInstanceState)
        initObserves()
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }
}
