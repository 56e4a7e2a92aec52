/*
 * Builds and hands out the app's dependencies through a chain of components: AppComponent at
 * application level, then RetainedImpl, ActivityCImpl, FragmentCImpl and ViewModelCImpl, each made
 * by its own builder class. Every lower component keeps a reference to AppComponent and reads its
 * providers directly, so WeatherRepository, WidgetDetailDialog, AppListManager and ShortCutManager
 * are shared across all activities, fragments and view models once first requested. App-level
 * objects come from one SwitchingProvider class keyed by an index and wrapped in DoubleCheck: the
 * first get() creates the object, and later calls return that same object.
 */
package com.talsano.shortcut

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import dagger.hilt.android.internal.Contexts
import dagger.hilt.android.internal.modules.ApplicationContextModule
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory
import dagger.hilt.android.internal.builders.ActivityComponentBuilder
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder
import dagger.hilt.android.internal.builders.FragmentComponentBuilder
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder
import com.google.common.collect.ImmutableMap
import com.google.common.collect.ImmutableSet
import com.talsano.shortcut.app.applist.manager.AppListManager
import com.talsano.shortcut.app.applist.viewmodel.AppListViewModel
import com.talsano.shortcut.app.detail.ThemeDetailActivity
import com.talsano.shortcut.app.icons.viewmodel.ChangeIconViewModel
import com.talsano.widget.activity.EditWidgetActivity
import com.talsano.widget.dialog.WidgetDetailDialog
import com.talsano.widget.fragment.ThemeDetailWidgetFragment
import com.talsano.widget.fragment.WidgetsFragment
import com.talsano.widget.fragment.WidgetsListFragment
import com.talsano.widget.manager.WeatherRepository
import com.talsano.widget.receiver.WidgetReceiver
import dagger.internal.DoubleCheck
import javax.inject.Provider
import java.util.Objects
import dagger.hilt.android.ActivityRetainedLifecycle
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_Lifecycle_Factory
import app.shortcut.ShortCutManager
import app.shortcut.ShortcutCreator

class AppComponent(
  private val appModule: ApplicationContextModule,
) : ReceiverBindings() {

  private val component: AppComponent = this

  /**
   * The first get() runs SwitchingProvider index 0 and keeps the result, so the receiver and every
   * WidgetDetailDialog share one WeatherRepository.
   */
  private val weatherRepositoryProvider: Provider<WeatherRepository> =
    DoubleCheck.provider(SwitchingProvider<WeatherRepository>(this, 0))

  /**
   * Index 1 builds the dialog from weatherRepositoryProvider, so the first dialog request also
   * creates the repository if it does not exist yet; activities and fragments all receive this one
   * dialog.
   */
  private val widgetDetailDialogProvider: Provider<WidgetDetailDialog> =
    DoubleCheck.provider(SwitchingProvider<WidgetDetailDialog>(this, 1))

  /**
   * Index 2 needs the application context from appModule; both view models get this one
   * AppListManager, so they share its ten-minute list cache.
   */
  private val appListManagerProvider: Provider<AppListManager> =
    DoubleCheck.provider(SwitchingProvider<AppListManager>(this, 2))

  /**
   * Index 3 answers ShortCutManager requests; the next line wraps this provider so only one
   * instance is made.
   */
  private val shortCutManagerSwitchingProvider: SwitchingProvider<ShortCutManager> =
    SwitchingProvider(this, 3)

  private val shortCutManagerProvider: Provider<ShortCutManager> =
    DoubleCheck.provider(shortCutManagerSwitchingProvider)

  override fun getWeatherRepository(): WeatherRepository = weatherRepositoryProvider.get()

  public override fun injectReceiver() {}

  /**
   * Field injection: the receiver gets the shared repository, not a new one.
   */
  public override fun injectWidgetReceiver(widgetReceiver: WidgetReceiver) {
    widgetReceiver.weatherRepository = weatherRepositoryProvider.get()
  }

  /**
   * Each call returns a new builder, and each build() on it makes a new RetainedImpl.
   */
  public override fun retainedComponentBuilder(): ActivityRetainedComponentBuilder =
    ApplicationStateHolder(component)

  public override fun getDisableFragmentGetContextFix(): Set<Boolean> = ImmutableSet.of()

  public override fun injectApplication() {}

  class ApplicationStateHolder(
    private val appComponent: AppComponent,
  ) : ActivityRetainedComponentBuilder {
    override fun build(): RetainedImpl = RetainedImpl(appComponent)
  }

  class RetainedImpl(
    private val appComponent: AppComponent,
  ) : ComponentHolderBase() {
    private val retained: RetainedImpl = this

    /**
     * Held per RetainedImpl: the first getActivityRetainedLifecycle() creates the lifecycle
     * object, and later calls on the same RetainedImpl return it.
     */
    private val serviceBuilderProvider: Provider<Any> =
      DoubleCheck.provider(ServiceBuilderProvider<Any>())

    override fun activityComponentBuilder(): ActivityComponentBuilder =
      ActivityStateHolder(appComponent, retained)

    override fun getActivityRetainedLifecycle(): ActivityRetainedLifecycle =
      serviceBuilderProvider.get() as ActivityRetainedLifecycle

    class ServiceBuilderProvider<T> : Provider<T> {
      /**
       * Unchecked cast; getActivityRetainedLifecycle casts the result back to
       * ActivityRetainedLifecycle.
       */
      override fun get(): T = ActivityRetainedComponentManager_Lifecycle_Factory.newInstance() as T
    }
  }

  class ActivityStateHolder(
    private val appComponent: AppComponent,
    private val retainedImpl: RetainedImpl,
  ) : ActivityComponentBuilder {
    private var activity: Activity? = null

    override fun activity(activity: Activity): ActivityStateHolder {
      this.activity = activity
      return this
    }

    /**
     * A new ActivityCImpl on every build(), linked to this builder's AppComponent and
     * RetainedImpl.
     */
    override fun build(): ActivityCImpl = ActivityCImpl(appComponent, retainedImpl)
  }

  class ActivityCImpl(
    private val appComponent: AppComponent,
    private val retainedImpl: RetainedImpl,
  ) : ActivityBindings() {
    private val activityImpl: ActivityCImpl=this

    public override fun inject() {}

    /**
     * Activities get the app-wide dialog from AppComponent rather than a per-activity instance.
     */
    public override fun injectActivity(editWidgetActivity: EditWidgetActivity) {
      editWidgetActivity.widgetDetailDialog = appComponent.widgetDetailDialogProvider.get()
    }

    public override fun inject(themeDetailActivity: ThemeDetailActivity) {
      themeDetailActivity.widgetDetailDialog = appComponent.widgetDetailDialogProvider.get()
    }

    public override fun injectNoFields() {}

    public override fun injectMainActivity(mainActivity: MainActivity) {
      mainActivity.widgetDetailDialog = appComponent.widgetDetailDialogProvider.get()
    }

    public override fun getViewModelComponentBuilder(): ViewModelComponentBuilder = ViewModelStateHolder(appComponent, retainedImpl)

    public override fun fragmentComponentBuilder(): FragmentComponentBuilder = FragmentStateHolder(appComponent, retainedImpl, activityImpl)

    /**
     * Combines the Application taken from appModule's context (Objects.requireNonNull throws
     * NullPointerException with this message if it is null), the set of view model class names and
     * a fresh ViewModelStateHolder; these names must match the keys of
     * ViewModelCImpl.getHiltViewModelMap, or a view model is not found.
     */
    override fun getHiltInternalFactoryFactory(): DefaultViewModelFactories.InternalFactoryFactory {
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(Objects.requireNonNull(Contexts.getApplication(ApplicationContextModule_ProvideContextFactory.provideContext(appComponent.appModule)), "Cannot return null from a non-@Nullable @Provides method"), ImmutableSet.of<String>("com.talsano.shortcut.app.applist.viewmodel.AppListViewModel", "com.talsano.shortcut.app.icons.viewmodel.ChangeIconViewModel"), ViewModelStateHolder(appComponent, retainedImpl))
    }

    /**
     * Same two names as in getHiltInternalFactoryFactory and ViewModelCImpl's map; adding a view
     * model means updating all three.
     */
    public override fun getViewModelKeys(): Set<String> = ImmutableSet.of(
        "com.talsano.shortcut.app.applist.viewmodel.AppListViewModel", 
        "com.talsano.shortcut.app.icons.viewmodel.ChangeIconViewModel")

    override fun injectNoDependencies() {}
  }

  class FragmentStateHolder(
    private val appComponent: AppComponent,
    private val retainedImpl: RetainedImpl,
    private val activityImpl: ActivityCImpl,
  ) : FragmentComponentBuilder {
    private var fragment: Fragment? = null

    override fun fragment(fragment: Fragment): FragmentStateHolder {
      this.fragment = fragment
      return this
    }

    /**
     * FragmentCImpl receives only the AppComponent and the parent activity component.
     */
    override fun build(): FragmentCImpl = FragmentCImpl(appComponent, activityImpl)
  }

  class FragmentCImpl(
    private val appComponent: AppComponent,
    private val activityImpl: ActivityCImpl,
  ) : FragmentBindings() {
    public override fun injectNoFields() {}

    public override fun injectWidgetsFragment(widgetsFragment: WidgetsFragment) {
      widgetsFragment.widgetDetailDialog = appComponent.widgetDetailDialogProvider.get()
    }

    public override fun injectThemeDetailFragment(themeDetailWidgetFragment: ThemeDetailWidgetFragment) {
      themeDetailWidgetFragment.widgetDetailDialog = appComponent.widgetDetailDialogProvider.get()
    }

    public override fun injectWidgetsListFragment(widgetsListFragment: WidgetsListFragment) {
      widgetsListFragment.widgetDetailDialog = appComponent.widgetDetailDialogProvider.get()
    }

    /**
     * Delegates to the parent activity, so fragments resolve view models with the same class-name
     * set.
     */
    override fun getHiltInternalFactoryFactory(): DefaultViewModelFactories.InternalFactoryFactory =
      activityImpl.getHiltInternalFactoryFactory()
  }

  class ViewModelStateHolder(
    private val appComponent: AppComponent,
    private val retainedImpl: RetainedImpl,
  ) : ViewModelComponentBuilder {
    private var savedStateHandle: SavedStateHandle? = null

    override fun savedStateHandle(handle: SavedStateHandle): ViewModelStateHolder {
      this.savedStateHandle = handle
      return this
    }

    /**
     * Each build() makes a new ViewModelCImpl with its own providers.
     */
    override fun build(): ViewModelCImpl = ViewModelCImpl(appComponent, retainedImpl)
  }

  class ViewModelCImpl(
    private val appComponent: AppComponent,
    retainedImpl: RetainedImpl,
  ) : ViewModelFactoryBase() {
    /**
     * Not wrapped in DoubleCheck: each get() creates a new AppListViewModel, while the managers
     * injected into it stay shared.
     */
    private val appListViewModelProvider: Provider<ViewModel> =
      ViewModelSwitchingProvider<ViewModel>(this, 0)

    private val changeIconViewModelProvider: Provider<ViewModel> =
      ViewModelSwitchingProvider<ViewModel>(this, 1)

    /**
     * Keys are fully qualified class names; any other name has no provider in this map.
     */
    public override fun getHiltViewModelMap(): Map<String, Provider<ViewModel>> = ImmutableMap.of(
        "com.talsano.shortcut.app.applist.viewmodel.AppListViewModel", (appListViewModelProvider), 
        "com.talsano.shortcut.app.icons.viewmodel.ChangeIconViewModel", (changeIconViewModelProvider))

    class ViewModelSwitchingProvider<T>(
      private val viewModelImpl: ViewModelCImpl,
      private val index: Int,
    ) : Provider<T> {
      // Index 0 gives an AppListViewModel with the shared AppListManager; index 1 gives a
      // ChangeIconViewModel with the shared AppListManager and ShortCutManager; any other index
      // throws AssertionError.
      override fun get(): T {
        when (index) {
          0 -> {
            val viewModel = AppListViewModel()
            viewModel.appListManager = viewModelImpl.appComponent.appListManagerProvider.get()
            return viewModel as T
          }
          1 -> {
            val viewModel = ChangeIconViewModel()
            viewModel.appListManager = viewModelImpl.appComponent.appListManagerProvider.get()
            viewModel.shortCutManager = viewModelImpl.appComponent.shortCutManagerProvider.get()
            return viewModel as T
          }
          else -> throw AssertionError(index)
        }
      }
    }
  }

  /**
   * The index chooses what get() builds and must match the index used in AppComponent's fields;
   * for example, index 1 always yields a WidgetDetailDialog, so passing 1 to a provider typed for
   * another class would hand back the wrong type.
   */
  class SwitchingProvider<T : Any> (
    private val appComponent: AppComponent,
    private val index: Int,
  ) : Provider<T> {
    override fun get(): T {
      when (index) {
        0 -> {
          return WeatherRepository() as T
        }
        1 -> {
          val weatherRepository = appComponent.weatherRepositoryProvider.get()
          return WidgetDetailDialog(weatherRepository) as T
        }
        2 -> {
          // requireNonNull throws NullPointerException with this message if the module gives no
          // context.
          val context = Objects.requireNonNull(ApplicationContextModule_ProvideContextFactory.provideContext(appComponent.appModule), "Cannot return null from a non-@Nullable @Provides method")
          return AppListManager(context) as T
        }
        3 -> {
          // ShortCutManager requests are met with a ShortcutCreator instance.
          return ShortcutCreator() as T
        }
        else -> throw AssertionError(index)
      }
    }
  }
}
