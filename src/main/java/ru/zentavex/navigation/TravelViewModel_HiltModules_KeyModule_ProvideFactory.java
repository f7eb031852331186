/*
 * Supplies the constant true from KeyModule.provide() to Dagger as the key-set entry for
 * TravelViewModel. The factory has no state, so create() always returns the single instance held
 * in InstanceHolder.
 */
package ru.zentavex.navigation;

import dagger.internal.Factory;

public final class TravelViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TravelViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TravelViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final TravelViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TravelViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
