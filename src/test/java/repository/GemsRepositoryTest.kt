package repository

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talsano.shortcut.common.utils.PrefsUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Spending gems to unlock: a spend the balance covers takes the gems and tells the screens to
 * unlock (false); one it doesn't cover leaves the balance and sends them to the Gems Center
 * (true); a screen that starts watching later sees neither.
 */
@RunWith(AndroidJUnit4::class)
class GemsRepositoryTest {

    @Test
    fun spendingGemsUnlocksOnlyWhatTheBalanceCovers() {
        PrefsUtils.init(ApplicationProvider.getApplicationContext())
        val gems = GemsRepository.getInstance()
        val start = gems.getGems()
        val events = mutableListOf<Boolean>()
        gems.notEnough().observeForever { if (it != null) events.add(it) }

        gems.addGems(100)
        assertEquals(start + 100, gems.gemsBalance().value)

        gems.spendGems(30)
        assertEquals(listOf(false), events)
        assertEquals(start + 70, gems.gemsBalance().value)
        assertEquals(start + 70, PrefsUtils.getInt(GemsDataSource.KEY_GEMS, -1))

        gems.spendGems(start + 71)
        assertEquals(listOf(false, true), events)
        assertEquals(start + 70, gems.getGems())

        assertNull(gems.notEnough().value)
    }
}
