/*
 * Builds RoomSession objects for Dagger from five injected dependencies. The constructor only
 * stores the providers, and nothing is resolved until get(). get() asks each provider once, in the
 * order radio, transport, preferences, store, notifications, and hands the results to newInstance.
 * Each get() constructs a new RoomSession, so any sharing of the underlying dependencies depends
 * on what the providers return.
 */
package ru.zentavex.core.session;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.zentavex.core.bluetooth.ClassicBluetooth;
import ru.zentavex.core.common.Notifications;
import ru.zentavex.core.transport.Transport;
import ru.zentavex.features.profile.Preferences;

public final class RoomSession_Factory implements Factory<RoomSession> {
  private final Provider<ClassicBluetooth> radioProvider;

  private final Provider<Transport> transportProvider;

  private final Provider<Preferences> preferencesProvider;

  private final Provider<SessionStore> storeProvider;

  private final Provider<Notifications> notificationsProvider;

  public RoomSession_Factory(Provider<ClassicBluetooth> radioProvider,
      Provider<Transport> transportProvider, Provider<Preferences> preferencesProvider,
      Provider<SessionStore> storeProvider, Provider<Notifications> notificationsProvider) {
    this.radioProvider = radioProvider;
    this.transportProvider = transportProvider;
    this.preferencesProvider = preferencesProvider;
    this.storeProvider = storeProvider;
    this.notificationsProvider = notificationsProvider;
  }

  @Override
  public RoomSession get() {
    // The argument order must match the RoomSession constructor. The providers are queried left to
    // right, so if one of them throws, the providers after it are never called.
    return newInstance(radioProvider.get(), transportProvider.get(), preferencesProvider.get(), storeProvider.get(), notificationsProvider.get());
  }

  public static RoomSession_Factory create(Provider<ClassicBluetooth> radioProvider,
      Provider<Transport> transportProvider, Provider<Preferences> preferencesProvider,
      Provider<SessionStore> storeProvider, Provider<Notifications> notificationsProvider) {
    return new RoomSession_Factory(radioProvider, transportProvider, preferencesProvider, storeProvider, notificationsProvider);
  }

  public static RoomSession newInstance(ClassicBluetooth radio, Transport transport,
      Preferences preferences, SessionStore store, Notifications notifications) {
    return new RoomSession(radio, transport, preferences, store, notifications);
  }
}
