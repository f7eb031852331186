/*
 * Builds TravelViewModel instances for Dagger, which Hilt then hands out through the view-model
 * map registered in TravelViewModel_HiltModules. get() resolves preferences, a RoomSession and the
 * Bluetooth radio from three providers and passes them to newInstance.
 */
package ru.zentavex.navigation;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.zentavex.core.bluetooth.ClassicBluetooth;
import ru.zentavex.core.session.RoomSession;
import ru.zentavex.features.profile.Preferences;

public final class TravelViewModel_Factory implements Factory<TravelViewModel> {
  private final Provider<Preferences> preferencesProvider;

  private final Provider<RoomSession> sessionProvider;

  private final Provider<ClassicBluetooth> radioProvider;

  public TravelViewModel_Factory(Provider<Preferences> preferencesProvider,
      Provider<RoomSession> sessionProvider, Provider<ClassicBluetooth> radioProvider) {
    this.preferencesProvider = preferencesProvider;
    this.sessionProvider = sessionProvider;
    this.radioProvider = radioProvider;
  }

  @Override
  public TravelViewModel get() {
    // Each call builds a new view model. Preferences and ClassicBluetooth also feed
    // RoomSession_Factory, so whether the view model and its session share those objects depends
    // on how their providers are bound.
    return newInstance(preferencesProvider.get(), sessionProvider.get(), radioProvider.get());
  }

  public static TravelViewModel_Factory create(Provider<Preferences> preferencesProvider,
      Provider<RoomSession> sessionProvider, Provider<ClassicBluetooth> radioProvider) {
    return new TravelViewModel_Factory(preferencesProvider, sessionProvider, radioProvider);
  }

  public static TravelViewModel newInstance(Preferences preferences, RoomSession session,
      ClassicBluetooth radio) {
    return new TravelViewModel(preferences, session, radio);
  }
}
