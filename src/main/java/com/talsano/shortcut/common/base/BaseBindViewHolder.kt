package com.talsano.shortcut.common.base

import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class BaseBindViewHolder<Bind:ViewDataBinding>(view: View) : BaseViewHolder(view) {

    @get:JvmName("bindingValue") var binding: Bind? = null

    init {
        // itemView must be inflated from a data binding layout for this to bind.
        // A header or footer holder (BRVAH's plain wrapper) has none.
        binding = if (itemView.tag is String) DataBindingUtil.bind(itemView) else DataBindingUtil.getBinding(itemView)
    }
}
