package com.talsano.shortcut.app.icons.model

/** One page of icon packs; the view model sets isLoadMore and hasLoadMore. */
class IconList(
    var isLoadMore: Boolean = false,
    var hasLoadMore: Boolean = false,
    var list: List<IconBean>?
)
