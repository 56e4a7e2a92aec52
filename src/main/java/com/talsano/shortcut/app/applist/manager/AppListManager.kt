/*
 * Lists launchable activities with their labels and keeps the result in memory for ten minutes per
 * instance; AppComponent shares one instance between the view models.
 */
package com.talsano.shortcut.app.applist.manager

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.internal.StabilityInferred
import appinfo.AppInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@StabilityInferred(parameters = 0)
class AppListManager(private val context: Context) {
  private var appList: List<AppInfo> = emptyList()
  private var lastQueryTime = 0L // Record last app list query time
  
  // Set cache time: 10 minutes
  private val CACHE_DURATION = 10 * 60 * 1000L

  @SuppressLint("QueryPermissionsNeeded")
  suspend fun queryAppList(): List<AppInfo> {
    // If cache exists and not expired, return directly
    if (appList.isNotEmpty() && 
        (System.currentTimeMillis() - lastQueryTime) < CACHE_DURATION) {
      return appList
    }
    
    // The timestamp is set before the query runs. For example, a query starting at t=0 is reused
    // by a call at 9 minutes, and a call at 600000 ms (10 minutes) queries again.
    lastQueryTime = System.currentTimeMillis()
    // Loading the labels goes through the package manager, so the work runs on the IO dispatcher;
    // the caller suspends until the new list is ready.
    return withContext(Dispatchers.IO) {
      val intent = Intent(Intent.ACTION_MAIN).apply {
        addCategory(Intent.CATEGORY_LAUNCHER)
      }
      
      // Replaces the cached list that later calls within the window return.
      appList = context.packageManager
        .queryIntentActivities(intent, 0)
        .asSequence()  // Convert to Sequence
        .map { resolveInfo ->
          AppInfo(
            resolveInfo.activityInfo.loadLabel(context.packageManager).toString() ,
            resolveInfo.activityInfo
          )
        }
        .toList()
      appList
    }
  }

}
