package iconmodel

import appinfo.AppInfo

/**
 * One icon row of a pack or of the DIY list: the icon image (URL or file path), the package
 * name the pack asks for, the label to install it under (the app's name when null), the app it
 * installs for, and whether a VIP row has been unlocked.
 */
class IconData(
    var img: String?,
    var pkgName: String?,
    var label: String? = null,
    var appInfo: AppInfo? = null
) {
    var unlocked = false
}
