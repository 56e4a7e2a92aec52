/*
 * Shows a single widget preview in a list that cannot scroll. newInstance packs the widget, a size
 * index and a source into the arguments. initView reads them back with defaults and builds the
 * adapter only when a widget is present.
 */
package com.talsano.widget.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.talsano.shortcut.common.base.BaseFragment
import com.talsano.shortcut.databinding.FragmentWidgetPreviewBinding
import com.talsano.widget.adapter.WidgetAdapter
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize

class WidgetPreviewFragment : BaseFragment<FragmentWidgetPreviewBinding>() {

    companion object {
        /**
         * widgetSize is an index into WidgetSize.values(). A null source is stored as-is and
         * becomes "home_list" when read back.
         */
        fun newInstance(widgetInfo: WidgetInfo, widgetSize: Int, source: String?): WidgetPreviewFragment {
            val fragment = WidgetPreviewFragment()
            val bundle = Bundle()
            bundle.putParcelable("widget_info", widgetInfo)
            bundle.putInt("widget_size", widgetSize)
            bundle.putString("source", source)
            fragment.arguments = bundle
            return fragment
        }
    }

    var widgetInfo: WidgetInfo? = null
    var widgetSize = 0
    var source = "home_list"

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentWidgetPreviewBinding {
        return FragmentWidgetPreviewBinding.inflate(layoutInflater)
    }

    override fun initView(savedInstanceState: Bundle?) {
        widgetInfo = arguments?.getParcelable("widget_info")
        // getInt returns 0 for a missing key, so a missing size selects the first WidgetSize.
        widgetSize = arguments?.getInt("widget_size") ?: 0
        source = arguments?.getString("source") ?: "home_list"
        // Without widget info, no adapter is attached and the list stays empty.
        if (widgetInfo == null) return
        initAdapter()
    }

    override fun initObserves() {
    }

    private fun initAdapter() {
        // An index outside WidgetSize's range throws here. The adapter gets the fixed string
        // "widget_detail", not this fragment's source.
        val adapter = WidgetAdapter(WidgetSize.values()[widgetSize], "widget_detail")
        binding.rvWidgets.adapter = adapter
        // Both scroll directions are disabled, so the list only displays its item and never
        // scrolls.
        binding.rvWidgets.layoutManager = object : LinearLayoutManager(activity) {
            override fun canScrollVertically(): Boolean {
                return false
            }

            override fun canScrollHorizontally(): Boolean {
                return false
            }
        }
        // The adapter always receives a list with exactly one item.
        widgetInfo?.let { adapter.setList(mutableListOf(it)) }
    }
}
