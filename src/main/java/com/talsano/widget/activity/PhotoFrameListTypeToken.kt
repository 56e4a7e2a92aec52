package com.talsano.widget.activity

import com.google.gson.reflect.TypeToken
import com.talsano.widget.model.PhotoFrame

/**
 * Captures the generic List<PhotoFrame> type that Gson needs to deserialize.
 */
internal class PhotoFrameListTypeToken : TypeToken<List<PhotoFrame>>()
