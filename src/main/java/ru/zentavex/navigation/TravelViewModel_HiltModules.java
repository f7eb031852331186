/*
 * Registers TravelViewModel with Hilt's view-model map. BindsModule binds the concrete class as a
 * ViewModel under its class key, and KeyModule adds the same key to the key set with the value
 * true.
 */
package ru.zentavex.navigation;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TravelViewModel_HiltModules {
  /**
   * Serves only as a container for the two modules, so it cannot be instantiated.
   */
  private TravelViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(TravelViewModel.class)
    public abstract ViewModel binds(TravelViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(TravelViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
