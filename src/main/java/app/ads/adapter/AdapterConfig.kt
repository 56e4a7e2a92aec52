package app.ads.adapter

/** An adapter's settings: test mode with its test devices, verbose network logging. */
open class AdapterConfig(builder: Builder) {
    val isTestMode: Boolean = builder.testMode
    val testDeviceIds: List<String>? = builder.testDevices.toList()
    val verboseLogging: Boolean = builder.verboseLogging
    val debugEnabled: Boolean = builder.debugEnabled

    open class Builder {
        var testMode = false
        var testDevices: MutableList<String> = mutableListOf()
        var verboseLogging = false
        var debugEnabled = false
    }
}
