package adconfig

import android.os.Bundle
import app.ads.adapter.AdapterConfig

/** AdMob adapter settings plus the mediation networks' extras bundles, by adapter class. */
class ExtrasConfig(builder: Builder) : AdapterConfig(builder) {
    val extras: Map<Class<*>, Bundle>? = builder.extras

    class Builder : AdapterConfig.Builder() {
        var extras: HashMap<Class<*>, Bundle>? = null
    }
}
