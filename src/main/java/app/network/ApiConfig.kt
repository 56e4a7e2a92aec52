/*
 * Rewrites every OkHttp request that passes through CommonParamsInterceptor, adding signing and
 * device query parameters, fixed headers, a composed User-Agent and, when available, an account
 * header. The interceptor reads the four mutable fields of ApiConfig on each call, so they must be
 * assigned before the first request for the sign, query and User-Agent to carry real values.
 * Control runs top to bottom: query parameters are gathered on a URL builder and headers on a
 * request builder. Both are then merged into one new request that is handed to chain.proceed.
 */
package app.network

import android.content.res.Resources
import android.os.Build
import app.login2.AccountManager
import app.login2.LoginManager2
import com.talsano.shortcut.common.utils.DeviceIdentity
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.Response

object ApiConfig {
    /**
     * These process-wide values are shared and unsynchronized; any assignment is seen by the next
     * request the interceptor handles.
     */
    var userAgentName = ""
    var appVersion = 0
    var appKey = ""
    var duid = ""

    class CommonParamsInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val urlBuilder = request.url.newBuilder()
            // For example, appKey "k", appVersion 12 and duid "d" give
            // "app_keykapp_version12duidd", whose MD5 is added as sign without further
            // percent-encoding.
            val str =
                String.format(Locale.ENGLISH, "app_key%1\$sapp_version%2\$sduid%3\$s", appKey, appVersion.toString(), duid)
            urlBuilder.addEncodedQueryParameter("sign", ApiParams.md5(str))

            // SHA-1 of the device id, left empty when there is none
            val deviceId = DeviceIdentity.deviceId
            var obid = ""
            if (!deviceId.isNullOrEmpty()) {
                try {
                    // A missing SHA-1 provider is swallowed, which leaves obid empty.
                    obid = ApiParams.hex(
                        MessageDigest.getInstance("SHA-1")
                            .digest(deviceId.toByteArray(Charsets.UTF_8))
                    )
                } catch (e: NoSuchAlgorithmException) {
                }

            }
            urlBuilder.addQueryParameter("obid", obid)
            // The query carries duid as its MD5 (ApiParams.md5), while the User-Agent below carries it
            // unchanged.
            urlBuilder.addQueryParameter("duid", ApiParams.md5(duid))
            urlBuilder.addQueryParameter("appKey", appKey)
            // These are raw Locale values: unlike the User-Agent below, they have no US/en
            // fallback and may be empty.
            urlBuilder.addQueryParameter("nation", Locale.getDefault().country)
            urlBuilder.addQueryParameter("androidVersion", Build.VERSION.SDK)
            urlBuilder.addQueryParameter("language", Locale.getDefault().language)
            urlBuilder.addQueryParameter("manufacturer", Build.MANUFACTURER)
            urlBuilder.addQueryParameter("appVersion", appVersion.toString())
            urlBuilder.addQueryParameter("channel", "com.talsano.widget.theme.shortcut")
            urlBuilder.addQueryParameter("packageName", "com.talsano.widget.theme.shortcut")
            urlBuilder.addQueryParameter("isDebug", "false")

            val requestBuilder = request.newBuilder()
            requestBuilder.addHeader("connection", "Keep-Alive")
            requestBuilder.addHeader("Accept-Charset", "UTF-8")
            requestBuilder.addHeader("Accept-Language", Locale.getDefault().toString())
            // addHeader appends, so the existing User-Agent is dropped first to leave exactly one.
            requestBuilder.removeHeader("User-Agent")
            val locale = Locale.getDefault()
            val country = locale.country
            val language = locale.language
            val countryCode = if (ApiParams.isNotEmpty(country)) country else "US"
            val languageCode = if (ApiParams.isNotEmpty(language)) language else "en"
            val ua = String.format(
                Locale.US,
                "%1\$s/%2\$s (%3\$s/%4\$s) Country/%5\$s Language/%6\$s System/android Version/%7\$s Screen/%8\$s",
                userAgentName,
                appVersion.toString(),
                duid,
                appKey,
                countryCode,
                languageCode,
                Build.VERSION.SDK_INT.toString(),
                Resources.getSystem().displayMetrics.densityDpi.toString()
            )
            requestBuilder.addHeader("User-Agent", ua)

            //添加firebase登录token
            if (LoginManager2.Companion.instance == null) {
                // Double-checked locking creates the shared LoginManager2 on first use, so
                // instance is set before getUid is read below.
                synchronized(LoginManager2::class.java) {
                    if (LoginManager2.Companion.instance == null) {
                        LoginManager2.Companion.instance = LoginManager2()
                    }
                }
            }
            val account: AccountManager? = LoginManager2.Companion.instance
            var token: String? = account?.getUid()
            // The firebaseId header is sent only when a uid exists.
            if (null != token) {
                requestBuilder.addHeader("firebaseId", token)
            }

            return chain.proceed(requestBuilder.url(urlBuilder.build()).build())
        }
    }
}
