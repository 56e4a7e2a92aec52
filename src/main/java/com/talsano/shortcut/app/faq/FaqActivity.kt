/*
 * Shows a fixed list of three questions and answers in a vertical list and closes when the back
 * view is tapped. initView wires the back view and the RecyclerView, then builds a flat list where
 * each title is followed by its content and hands it to the adapter, which picks a row layout by
 * item class.
 */
package com.talsano.shortcut.app.faq

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.talsano.shortcut.common.base.BaseActivity
import com.talsano.shortcut.databinding.ActivityFaqBinding
import com.magicwidget.themepack.iconchanger.allfree.R
import model.FaqItem

class FaqActivity : BaseActivity<ActivityFaqBinding>() {

    companion object {
        /** The back button's click, for listeners that hold the activity. */
        @JvmStatic
        fun onBackClick(activity: FaqActivity, view: View) = activity.onBackClick(view)
    }

    /**
     * Created on first use in initView, so it exists before setList is called.
     */
    private val faqAdapter by lazy { FaqAdapter() }

    override fun initView(savedInstanceState: Bundle?) {
        binding.flBack.setOnClickListener(::onBackClick)
        binding.rvFaq.apply {
            layoutManager = LinearLayoutManager(this@FaqActivity)
            adapter = faqAdapter
        }

        // Order matters: the adapter shows rows in list order, and its content binder hides the
        // divider only on the last row.
        val list = mutableListOf<Any>()
        list.add(FaqItem.Title(getString(R.string.faq_q1_title)))
        list.add(FaqItem.Content(getString(R.string.faq_q1_content)))

        list.add(FaqItem.Title(getString(R.string.faq_q2_title)))
        list.add(FaqItem.Content(getString(R.string.faq_q2_content)))

        list.add(FaqItem.Title(getString(R.string.faq_q3_title)))
        list.add(FaqItem.Content(getString(R.string.faq_q3_content)))

        faqAdapter.setList(list)
    }

    override fun initObserves() {

    }

    override fun getViewBinding(): ActivityFaqBinding {
        return ActivityFaqBinding.inflate(layoutInflater)
    }

    private fun onBackClick(view: View){
        finish()
    }
}
