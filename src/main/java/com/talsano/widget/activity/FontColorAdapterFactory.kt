/*
 * Builds a fresh FontColorAdapter each time the lambda is invoked.
 */
package com.talsano.widget.activity

import com.talsano.widget.adapter.FontColorAdapter

internal val fontColorAdapterFactory: () -> FontColorAdapter = { FontColorAdapter() }
