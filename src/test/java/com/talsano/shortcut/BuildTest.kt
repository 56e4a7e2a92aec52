package com.talsano.shortcut

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.magicwidget.themepack.iconchanger.allfree.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BuildTest {
    @Test
    fun appResourcesLoad() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        assertEquals("Themes & Icons", context.getString(R.string.app_name))
    }
}
