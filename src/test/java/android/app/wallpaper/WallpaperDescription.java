// Test-classpath placeholder for the Android 16 (SDK 36) class android.app.wallpaper.WallpaperDescription.
// Robolectric 4.18.1's ShadowWallpaperManager names it in fields and method signatures, so on the SDK 35
// android-all the tests run against, loading android.app.WallpaperManager fails with NoClassDefFoundError
// unless the type can be resolved. Nothing in the app or the tests uses it.
package android.app.wallpaper;

public final class WallpaperDescription {
}
