package ads.loader

import android.view.View
import android.widget.ImageView

/** The views of an inflated native-ad layout; EMPTY when the layout's views have the wrong types. */
class NativeViewHolder {
    var view: View? = null
    var headline: View? = null
    var body: View? = null
    var callToAction: View? = null
    var media: View? = null
    var icon: ImageView? = null

    companion object {
        @JvmField
        val EMPTY = NativeViewHolder()
    }
}
