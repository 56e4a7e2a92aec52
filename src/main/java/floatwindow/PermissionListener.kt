package floatwindow

/** Told whether the overlay permission was granted. */
interface PermissionListener {
    fun onPermissionResult(result: Boolean)
}
