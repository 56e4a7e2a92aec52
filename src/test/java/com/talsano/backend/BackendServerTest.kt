/*
 * Starts one server for the whole class and publishes its base URL through a system property
 * before any test, then stops it and clears the property after the last. Each test sends requests
 * either as raw OkHttp calls built by call() or through Retrofit service interfaces made from
 * ApiClient.retrofit, and checks status codes and the parsed JSON. The tests cover paging and tag
 * filtering, error codes for bad input, per-user item lists, weather and ad slots. Server state
 * lives for the whole class, so an item added in one test stays there for the next.
 */
package com.talsano.backend

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.talsano.shortcut.app.icons.api.IconApi
import androidx.test.core.app.ApplicationProvider
import com.talsano.shortcut.common.ad.config.service.AdConfigService
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.widget.model.WeatherBean
import com.zalrara.network.bean.Result
import kotlinx.coroutines.runBlocking
import network.ApiClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import retrofit2.HttpException

/**
 * The app's backend client against the server stand-in on a free loopback port. ThemeApi and
 * WidgetApi come into the build with their beans, so theme pages and weather go through the
 * client's own OkHttp call factory here. Runs under Robolectric like the other tests: run plainly
 * first in the shared test JVM, it left the framework classes unusable for the tests after it.
 */
@RunWith(AndroidJUnit4::class)
class BackendServerTest {
    /**
     * Shared by every test in the class; being lateinit, it throws if read before startServer has
     * run.
     */
    companion object {
        private lateinit var server: BackendServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Port 0 lets the server pick the port, so baseUrl() is only meaningful after start
            // returns.
            server = BackendServer().start(0)
            System.setProperty(ApiClient.BASE_URL_PROPERTY, server.baseUrl())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            // Stopped before the property is cleared, and cleared at all so that later classes in
            // the same JVM do not get this server's address.
            server.stop()
            System.clearProperty(ApiClient.BASE_URL_PROPERTY)
        }
    }

    /** The Application inits PrefsUtils; until it is in the build the test does (ApiConfig's interceptor reads the device id from it). */
    @Before
    fun initPrefs() {
        PrefsUtils.init(ApplicationProvider.getApplicationContext())
    }

    /**
     * Returns the status code and body text. POST gets an empty body and GET a null one because
     * OkHttp rejects a POST without a body and a GET with one. The firebaseId header is sent only
     * when given, which is how a test separates user-a, user-b and an anonymous caller.
     */
    private fun call(method: String, path: String, firebaseId: String? = null): Pair<Int, String> {
        // The path is appended without a separator, so the base URL ends in "/", as the check on
        // "img/" below also relies on.
        val request = Request.Builder().url(ApiClient.baseUrl() + path)
            .method(method, if (method == "POST") ByteArray(0).toRequestBody() else null)
            .apply { if (firebaseId != null) header("firebaseId", firebaseId) }
            .build()
        // The request goes through the Retrofit client's own call factory, so it passes through
        // that client's OkHttp setup. The use block closes the response even though the value is
        // returned from inside it.
        ApiClient.retrofit!!.callFactory().newCall(request).execute().use {
            return it.code to it.body!!.string()
        }
    }

    /**
     * Checks for 200 itself, so every caller also asserts the status, and then maps data.list to
     * the ids in server order.
     */
    private fun themeIds(page: Int, size: Int, tag: String): List<String> {
        val (code, body) = call("GET", "theme/list?page=$page&size=$size&tag=$tag")
        assertEquals(200, code)
        return JsonParser.parseString(body).asJsonObject["data"].asJsonObject["list"].asJsonArray
            .map { it.asJsonObject["id"].asString }
    }

    @Test
    fun pagesThemesAndIconPacks() {
        // With 7 "New" themes and a page size of 3, page 1 holds indices 0 to 2, page 2 holds 3 to
        // 5, page 3 holds only index 6, and page 4 is an empty list rather than an error.
        val all = themeIds(1, 100, "New")
        assertEquals(7, all.size)
        assertEquals(all.take(3), themeIds(1, 3, "New"))
        assertEquals(all.subList(3, 6), themeIds(2, 3, "New"))
        assertEquals(all.subList(6, 7), themeIds(3, 3, "New"))
        assertEquals(emptyList<String>(), themeIds(4, 3, "New"))
        assertEquals(listOf("t-1004", "t-1007"), themeIds(1, 20, "Neon"))

        val icons = ApiClient.retrofit!!.create(IconApi::class.java)
        // The arguments are page then size. With size 2, page 1 gives the first two packs, page 3
        // gives only i-2005 (the fifth), and page 4 gives none.
        val first = runBlocking { icons.loadIcons("1", "2") }
        assertEquals(0, first.errorCode)
        assertEquals(listOf("i-2001", "i-2002"), first.data!!.list!!.map { it.id })
        // Image URLs are absolute and start with the server's own base URL, so they follow
        // whatever port was picked.
        assertTrue(first.data!!.list!![0].icons!![0].img!!.startsWith(server.baseUrl() + "img/"))
        assertEquals(listOf("i-2005"), runBlocking { icons.loadIcons("3", "2") }.data!!.list!!.map { it.id })
        assertEquals(0, runBlocking { icons.loadIcons("4", "2") }.data!!.list!!.size)
    }

    @Test
    fun refusesBadPagesUnknownItemsAndMissingUsers() {
        // The suspend Retrofit call throws HttpException on a non-2xx status. fail() throws an
        // AssertionError, which the catch below does not take.
        try {
            runBlocking { ApiClient.retrofit!!.create(IconApi::class.java).loadIcons("0", "10") }
            fail("page 0 was answered")
        } catch (e: HttpException) {
            assertEquals(400, e.code())
        }
        assertEquals(404, call("POST", "theme/block?themeId=t-none").first)
        // No firebaseId header here, so the request is refused with 401.
        assertEquals(401, call("POST", "user/item/add?type=wallpaper&id=p-3001").first)
        assertEquals(404, call("POST", "user/item/add?type=wallpaper&id=p-none", "user-a").first)

        // Adding p-3003 for user-a must show up in user-a's list and stay out of user-b's.
        assertEquals(200, call("POST", "user/item/add?type=wallpaper&id=p-3003", "user-a").first)
        val (_, mine) = call("GET", "user/items?type=wallpaper", "user-a")
        assertTrue(mine.contains("\"p-3003\""))
        assertTrue(!call("GET", "user/items?type=wallpaper", "user-b").second.contains("p-3003"))
    }

    @Test
    fun weatherForCoordinatesAndAdSlots() {
        val (code, body) = call("GET", "widget/weather?lat=37.56&lon=126.97&unit=0")
        assertEquals(200, code)
        // The TypeToken keeps the generic type Result<WeatherBean> for Gson.
        val result: Result<WeatherBean> = Gson().fromJson(body, object : TypeToken<Result<WeatherBean>>() {}.type)
        val weather = result.data!!
        assertEquals("Seoul", weather.countryName)
        assertEquals("37.56", weather.lat)
        assertEquals(5, weather.day!!.size)
        assertEquals("C", weather.day!![0].temperature!!.minimum.unit)
        assertTrue(weather.day!![0].temperature!!.minimum.value <= weather.day!![0].temperature!!.maximum.value)
        assertEquals(12, weather.hour!!.size)
        // A latitude of 95 is outside -90 to 90 and is answered with 400.
        assertEquals(400, call("GET", "widget/weather?lat=95&lon=0&unit=0").first)

        // The service returns an Rx stream, and blockingFirst waits on the test thread for its
        // first value.
        val slots = ApiClient.retrofit!!.create(AdConfigService::class.java).getAdConfig().blockingFirst().data!!.adSlotList!!
        assertTrue(slots.any { it.slotId == "unlockReward" && it.slotUnits!!.isNotEmpty() })
    }
}
