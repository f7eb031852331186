/*
 * Fills the four dependency fields of a RoomService. injectMembers takes one value from each
 * provider and assigns it through the matching static helper. The helpers write the fields
 * directly, so those RoomService fields must stay visible to this package.
 */
package ru.zentavex.core.bluetooth;

import dagger.MembersInjector;
import dagger.internal.Provider;

import ru.zentavex.core.common.Notifications;
import ru.zentavex.core.session.RoomSession;
import ru.zentavex.features.profile.Preferences;

public final class RoomService_MembersInjector implements MembersInjector<RoomService> {
  private final Provider<RoomSession> sessionProvider;

  private final Provider<ClassicBluetooth> bluetoothProvider;

  private final Provider<Preferences> preferencesProvider;

  private final Provider<Notifications> notificationsProvider;

  public RoomService_MembersInjector(Provider<RoomSession> sessionProvider,
      Provider<ClassicBluetooth> bluetoothProvider, Provider<Preferences> preferencesProvider,
      Provider<Notifications> notificationsProvider) {
    this.sessionProvider = sessionProvider;
    this.bluetoothProvider = bluetoothProvider;
    this.preferencesProvider = preferencesProvider;
    this.notificationsProvider = notificationsProvider;
  }

  public static MembersInjector<RoomService> create(Provider<RoomSession> sessionProvider,
      Provider<ClassicBluetooth> bluetoothProvider, Provider<Preferences> preferencesProvider,
      Provider<Notifications> notificationsProvider) {
    return new RoomService_MembersInjector(sessionProvider, bluetoothProvider, preferencesProvider, notificationsProvider);
  }

  @Override
  public void injectMembers(RoomService instance) {
    // Each provider is asked once per call, in this order. Whether two services get shared or
    // fresh objects depends on each binding's scope. If a provider throws, the fields after it
    // stay unset.
    injectSession(instance, sessionProvider.get());
    injectBluetooth(instance, bluetoothProvider.get());
    injectPreferences(instance, preferencesProvider.get());
    injectNotifications(instance, notificationsProvider.get());
  }

  /**
   * Can be called alone to set one field. No null check is made.
   */
  public static void injectSession(RoomService instance, RoomSession session) {
    instance.session = session;
  }

  public static void injectBluetooth(RoomService instance, ClassicBluetooth bluetooth) {
    instance.bluetooth = bluetooth;
  }

  public static void injectPreferences(RoomService instance, Preferences preferences) {
    instance.preferences = preferences;
  }

  public static void injectNotifications(RoomService instance, Notifications notifications) {
    instance.notifications = notifications;
  }
}
