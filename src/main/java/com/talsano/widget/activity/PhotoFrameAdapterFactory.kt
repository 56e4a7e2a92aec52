package com.talsano.widget.activity

import com.talsano.widget.adapter.PhotoFrameAdapter

/**
 * Every call builds a new PhotoFrameAdapter; instances are never shared.
 */
internal val photoFrameAdapterFactory: () -> PhotoFrameAdapter = { PhotoFrameAdapter() }
