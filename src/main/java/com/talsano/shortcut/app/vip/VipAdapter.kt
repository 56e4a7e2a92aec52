/*
 * Backs an endlessly scrolling image list: it reports Int.MAX_VALUE rows, maps each position back
 * onto its data by modulo, and has Glide load each Int item into the row's image view.
 */
package com.talsano.shortcut.app.vip

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.talsano.shortcut.common.base.BaseBindViewHolder
import com.talsano.shortcut.databinding.ItemVipBinding
import com.magicwidget.themepack.iconchanger.allfree.R

class VipAdapter : BaseQuickAdapter<Int, BaseBindViewHolder<ItemVipBinding>>(R.layout.item_vip) {

    override fun getItemViewType(position: Int): Int = 1

    // Positions wrap around the data so the list scrolls endlessly
    override fun getItem(position: Int): Int {
        // For example, position 7 over 3 items reads item 1; the data must not be empty, since
        // modulo by zero throws.
        val actualPosition = position % data.size
        return super.getItem(actualPosition)
    }

    override fun getItemCount(): Int {
        return Int.MAX_VALUE
    }

    override fun convert(holder: BaseBindViewHolder<ItemVipBinding>, item: Int) {
        holder.binding?.ivGuide?.let { Glide.with(it.context).load(item).into(it) }
    }

}
