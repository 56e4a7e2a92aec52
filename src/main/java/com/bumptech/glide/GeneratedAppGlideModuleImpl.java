package com.bumptech.glide;

import android.content.Context;
import androidx.annotation.NonNull;
import com.talsano.shortcut.common.glide.CustomGlideModule;
import java.util.Collections;
import java.util.Set;

/**
 * The class Glide's annotation processor writes for an app's AppGlideModule (this build runs no
 * annotation processing): Glide looks it up by this name when it first starts and hands it its
 * options and components, so CustomGlideModule takes effect.
 */
@SuppressWarnings("deprecation")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  private final CustomGlideModule appGlideModule;

  public GeneratedAppGlideModuleImpl(Context context) {
    appGlideModule = new CustomGlideModule();
  }

  @Override
  public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  @Override
  @NonNull
  public Set<Class<?>> getExcludedModuleClasses() {
    return Collections.emptySet();
  }
}
