package com.talsano.widget.activity

import com.talsano.widget.adapter.photo.PhotoAdapter

/**
 * Every call builds a new PhotoAdapter; instances are never shared.
 */
internal val photoAdapterFactory: () -> PhotoAdapter = { PhotoAdapter() }
