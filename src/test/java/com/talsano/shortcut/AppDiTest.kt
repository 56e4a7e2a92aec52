package com.talsano.shortcut

import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.shortcut.ShortcutCreator
import com.talsano.shortcut.app.icons.viewmodel.ChangeIconViewModel
import com.talsano.widget.receiver.WidgetReceiver
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Issue 2: Robolectric creates the app's own Application from the manifest, which builds the
 * AppComponent; the home screen, a widget broadcast and the icon view model get their injected
 * objects from it.
 */
@RunWith(AndroidJUnit4::class)
class AppDiTest {
    @get:Rule val backend = BackendRule()

    @Test
    fun screensAndReceiversAreInjectedFromTheAppComponent() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        assertTrue(app is ShortCutApplication)
        assertTrue((app as ShortCutApplication).generatedComponent() is AppComponent)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The home screen's widget dialog holds the app's one weather repository, the same one a
        // widget broadcast's receiver is given.
        val receiver = WidgetReceiver()
        receiver.onReceive(app, Intent(WidgetReceiver.ACTION_WEATHER_UPDATE).setClass(app, WidgetReceiver::class.java))
        assertSame(main.widgetDetailDialog.locationHelper, receiver.weatherRepository)

        // The icon screen's view model comes from Hilt's view-model factory with its managers.
        val viewModel = ViewModelProvider(main)[ChangeIconViewModel::class.java]
        assertTrue(viewModel.shortCutManager is ShortcutCreator)
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertSame(main.widgetDetailDialog, second.widgetDetailDialog)
        assertSame(viewModel.shortCutManager, ViewModelProvider(second)[ChangeIconViewModel::class.java].shortCutManager)
    }
}
