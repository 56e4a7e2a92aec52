package livewallpaper

/** The engine that is the set live wallpaper (never a preview), or null while none runs. */
object VideoEngineHolder {
    @Volatile
    var engine: VideoEngineController? = null
}
