/*
 * Builds a fresh GalleryAdapter each time the lambda is invoked.
 */
package com.talsano.widget.activity

import com.talsano.widget.adapter.GalleryAdapter

internal val galleryAdapterFactory: () -> GalleryAdapter = { GalleryAdapter() }
