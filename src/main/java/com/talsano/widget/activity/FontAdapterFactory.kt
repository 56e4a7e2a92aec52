/*
 * Builds a fresh FontAdapter each time the lambda is invoked.
 */
package com.talsano.widget.activity

import com.talsano.widget.adapter.FontAdapter

internal val fontAdapterFactory: () -> FontAdapter = { FontAdapter() }
