package network

import app.network.ApiConfig
import com.google.gson.Gson
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The one Retrofit client of the app's own backend. Services are created from [retrofit] and kept
 * in [serviceCache] under their interface's class name.
 *
 * The base URL is a setting: the system property `backend.url`, read whenever the client is
 * asked for, default [DEFAULT_BASE_URL]. When it changes, the client and its cached services are
 * built again for the new URL.
 */
object ApiClient {
    const val BASE_URL_PROPERTY = "backend.url"
    const val DEFAULT_BASE_URL = "http://127.0.0.1:8080/"

    private const val USER_AGENT_NAME = "ThemePack"
    private const val APP_VERSION = 1
    private const val APP_KEY = "themepack"

    /** Device id sent as duid, one per process. */
    private val duid = UUID.randomUUID().toString()

    private var builtFor: String? = null
    private var client: Retrofit? = null
    private var cache: MutableMap<String, Any>? = null

    val retrofit: Retrofit?
        get() = synchronized(this) {
            ensureCurrent()
            client
        }

    val serviceCache: MutableMap<String, Any>?
        get() = synchronized(this) {
            ensureCurrent()
            cache
        }

    fun baseUrl(): String {
        val url = System.getProperty(BASE_URL_PROPERTY)?.trim().orEmpty().ifEmpty { DEFAULT_BASE_URL }
        return if (url.endsWith("/")) url else "$url/"
    }

    private fun ensureCurrent() {
        val url = baseUrl()
        if (client != null && url == builtFor) return
        val okHttp = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
        okHttp.addInterceptor(commonParamsInterceptor())
        client = Retrofit.Builder()
            .baseUrl(url)
            .client(okHttp.build())
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
        cache = ConcurrentHashMap()
        builtFor = url
    }

    /**
     * app.network.ApiConfig's interceptor (common query parameters, User-Agent, firebaseId
     * header), with ApiConfig's fields set first.
     */
    private fun commonParamsInterceptor(): Interceptor {
        ApiConfig.userAgentName = USER_AGENT_NAME
        ApiConfig.appVersion = APP_VERSION
        ApiConfig.appKey = APP_KEY
        ApiConfig.duid = duid
        return ApiConfig.CommonParamsInterceptor()
    }
}
