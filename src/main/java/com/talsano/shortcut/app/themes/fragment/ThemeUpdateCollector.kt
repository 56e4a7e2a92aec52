/*
 * Removes the emitted theme, matched by id, from ThemeListFragment's grid and then puts back the
 * ProductItem and StringHolder rows found in the old list. A null emission changes nothing. The
 * product is put back only in the New category: at index 3 when more than four items remain,
 * otherwise at the end.
 */
package com.talsano.shortcut.app.themes.fragment

import ad.text.StringHolder
import com.talsano.shortcut.app.themes.model.Theme
import com.talsano.shortcut.app.themes.product.ProductItem
import kotlinx.coroutines.flow.FlowCollector

class ThemeUpdateCollector(private val fragment: ThemeListFragment) : FlowCollector<Theme?> {
    override suspend fun emit(value: Theme?) {
        value?.let { theme ->
            val itemList = ArrayList<Any>()
            // Keeps every Theme except those with the removed id, so the list starts with themes
            // only and the other rows are placed afterwards.
            itemList.addAll(fragment.themesAdapter.data.filterIsInstance<Theme>().filter {
                it.id != theme.id
            })

            fragment.themesAdapter.data.forEach { item ->
                when (item) {
                    is ProductItem -> {
                        // Example: with six themes left, the product goes to index 3; with three,
                        // it is appended after them.
                        if (fragment.isNew()) {
                            if (itemList.size > 4) {
                                itemList.add(3, item)
                            } else {
                                itemList.add(item)
                            }
                        }
                    }
                    is StringHolder -> {
                        // Same rule as ThemeListFragment.setNewData: more than four themes put
                        // the StringHolder at index 4.
                        if (itemList.count { it is Theme } > 4) {
                            itemList.add(4, item)
                        } else {
                            itemList.add(item)
                        }
                    }
                }
            }

            fragment.themesAdapter.setList(itemList)
        }
    }
}
