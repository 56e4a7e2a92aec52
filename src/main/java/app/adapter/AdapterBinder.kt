/*
 * Takes a quick adapter in its constructor but neither stores nor uses it.
 */
package app.adapter

import com.chad.library.adapter.base.BaseQuickAdapter

class AdapterBinder(
    adapter: BaseQuickAdapter<*, *>
) {

}
