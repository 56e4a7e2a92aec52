/*
 * Checks IconsViewModel's paging against the backend that BackendRule serves. The first page holds
 * five packs and offers more; the second page is empty and ends paging. A load-more made while the
 * server is down yields an empty, final list but leaves pageNum unchanged, so the next try asks
 * for the same page. Each load subscribes to iconList before calling loadData and waits for the
 * next value emitted.
 */
package com.talsano.shortcut.app.icons

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talsano.backend.BackendServer
import com.talsano.shortcut.BackendRule
import com.talsano.shortcut.app.icons.model.IconList
import com.talsano.shortcut.app.icons.viewmodel.IconsViewModel
import com.talsano.shortcut.common.utils.PrefsUtils
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * J8's data: the Icons tab's view model pages the icon packs from the backend (its stand-in on a
 * loopback port), and after a failed load-more asks for the same page again.
 */
@RunWith(AndroidJUnit4::class)
class IconPacksTest {
    /**
     * Supplies backend.server; the failure test stops it and puts a new one back.
     */
    @get:Rule val backend = BackendRule()

    @Before
    fun start() {
        // The Application inits PrefsUtils (ApiConfig's interceptor reads the device id from it).
        PrefsUtils.init(ApplicationProvider.getApplicationContext())
    }

    /**
     * Starting the collector UNDISPATCHED subscribes to iconList before loadData runs, so the
     * value loadData emits cannot be missed; runBlocking then waits for it.
     */
    private fun load(viewModel: IconsViewModel, isLoadMore: Boolean): IconList? = runBlocking {
        val next = async(start = CoroutineStart.UNDISPATCHED) { viewModel.iconList.first() }
        viewModel.loadData(isLoadMore)
        next.await()
    }

    @Test
    fun pagesIconPacks() {
        val viewModel = IconsViewModel()
        val first = load(viewModel, false)!!
        assertFalse(first.isLoadMore)
        assertTrue(first.hasLoadMore)
        val packs = first.list!!
        assertEquals(listOf("Soft Round", "Line Art", "Gold Edge", "Candy", "Mono"), packs.map { it.name })
        // VIP flags in the same pack order: the third and fifth packs are VIP.
        assertEquals(listOf(false, false, true, false, true), packs.map { it.isVip })
        assertEquals("camera", packs[0].icons!![0].pkgName)
        // Preview URLs are built on the running server's base URL, so they follow whatever port it
        // got.
        assertTrue(packs[0].preview!!.startsWith(backend.server.baseUrl()))

        val second = load(viewModel, true)!!
        assertTrue(second.isLoadMore)
        assertTrue(second.list!!.isEmpty())
        assertFalse(second.hasLoadMore)
        // pageNum is 2 after two successful pages.
        assertEquals(2, viewModel.pageNum)
    }

    @Test
    fun failedLoadMoreKeepsThePage() {
        val viewModel = IconsViewModel()
        load(viewModel, false)
        // With the server stopped, the next request fails.
        backend.server.stop()
        val failed = load(viewModel, true)!!
        assertTrue(failed.list!!.isEmpty())
        assertFalse(failed.hasLoadMore)
        // Still 1 after the failed load-more, so a retry requests page 2 again.
        assertEquals(1, viewModel.pageNum)
        // A new server on port 0, a free port the system picks, is put back into the rule.
        backend.server = BackendServer().start(0)
    }
}
