package com.synovik.mediation.banner

/** Banner sizes a slot can ask for: small (banner), medium (large banner), large (medium rectangle). */
enum class AdmBannerSize {
    small, medium, large
}
