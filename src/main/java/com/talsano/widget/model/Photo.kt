package com.talsano.widget.model

/**
 * One picked photo of a photo widget; img is the path of its copy in the app's files.
 */
data class Photo(val img: String)
