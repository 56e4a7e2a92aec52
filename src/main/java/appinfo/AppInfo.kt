package appinfo

import android.content.pm.ActivityInfo

/**
 * One launcher app: its label and the launcher activity that opens it (AppListManager builds
 * these for the app picker).
 */
class AppInfo(val appName: String, val activityInfo: ActivityInfo)
