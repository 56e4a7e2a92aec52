/*
 * Routes the app's attribution calls to the Singular SDK's static methods: init starts the
 * session, then track, trackRevenue and reportException pass their arguments straight through.
 */
package attribution

import android.content.Context
import com.singular.sdk.Singular
import com.singular.sdk.SingularConfig
import com.singular.sdk.internal.SingularInstance
import com.singular.sdk.internal.SingularLog
import org.json.JSONObject

/** The app's side of Singular attribution: start, events, revenue and error reports. */
object SingularTracker {
    /**
     * Read from the SDK on each access rather than held here.
     */
    val logger: SingularLog
        get() = Singular.logger

    /** The running session; callers check [isInitialized] first. */
    val instance: SingularInstance
        get() = checkNotNull(Singular.getInstance()) { "Singular is not initialized" }

    fun init(context: Context, config: SingularConfig) {
        Singular.init(context, config)
    }

    /**
     * Any caller of instance should check this first, because instance throws
     * IllegalStateException when Singular has no instance.
     */
    fun isInitialized(): Boolean = Singular.isInitialized()

    fun track(name: String, data: JSONObject) {
        Singular.eventJSON(name, data)
    }

    fun trackRevenue(currency: String, amount: Double, purchase: Any) {
        Singular.revenue(currency, amount, purchase)
    }

    fun reportException(error: Throwable) {
        Singular.reportException(error)
    }
}
