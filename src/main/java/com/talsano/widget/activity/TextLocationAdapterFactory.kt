/*
 * Builds a fresh TextLocationAdapter each time the lambda is invoked.
 */
package com.talsano.widget.activity

import com.talsano.widget.adapter.TextLocationAdapter

internal val textLocationAdapterFactory: () -> TextLocationAdapter = { TextLocationAdapter() }
