package com.talsano.shortcut.app.applist.adapter

import android.graphics.Bitmap
import androidx.compose.runtime.internal.StabilityInferred
import appinfo.AppInfo
import com.chad.library.adapter.base.BaseQuickAdapter
import com.talsano.shortcut.app.applist.manager.AppIconCache
import com.talsano.shortcut.common.base.BaseBindViewHolder
import com.talsano.shortcut.databinding.ItemAppListBinding
import com.magicwidget.themepack.iconchanger.allfree.R

@StabilityInferred(parameters = 0)
class AppListAdapter :
  BaseQuickAdapter<AppInfo, BaseBindViewHolder<ItemAppListBinding>>(R.layout.item_app_list) {

  override fun convert(holder: BaseBindViewHolder<ItemAppListBinding>, item: AppInfo) {
    holder.binding?.apply {
      // Any failure while loading the icon is swallowed, so the app name below is still set. In
      // that case ivIcon is left empty.
      ivIcon.setImageDrawable(null)
      try {
        val packageName = item.activityInfo.packageName
        // Try to get from cache
        var bitmap: Bitmap? = AppIconCache.getInstance().getCachedIcon(packageName)
        if (bitmap == null) {
          // Cache miss, load icon and convert to Bitmap
          val drawable = item.activityInfo.loadIcon(context.applicationContext.packageManager)
          bitmap = AppIconCache.getInstance().drawableToBitmap(drawable)
          // Cache the Bitmap
          if (bitmap != null) {
            AppIconCache.getInstance().putCachedIcon(packageName, bitmap)
          }
        }
        if (bitmap != null) {
          ivIcon.setImageBitmap(bitmap)
        }
      } catch (e: Exception) {
      }
      tvName.text = item.appName
    }
  }
}
