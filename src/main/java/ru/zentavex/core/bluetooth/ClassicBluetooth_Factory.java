/*
 * Builds ClassicBluetooth objects from a Context provider. get asks the provider for a context and
 * passes it to newInstance, which calls the constructor.
 */
package ru.zentavex.core.bluetooth;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ClassicBluetooth_Factory implements Factory<ClassicBluetooth> {
  private final Provider<Context> contextProvider;

  public ClassicBluetooth_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ClassicBluetooth get() {
    // Nothing is cached here, so each call builds a new ClassicBluetooth.
    return newInstance(contextProvider.get());
  }

  public static ClassicBluetooth_Factory create(Provider<Context> contextProvider) {
    return new ClassicBluetooth_Factory(contextProvider);
  }

  public static ClassicBluetooth newInstance(Context context) {
    return new ClassicBluetooth(context);
  }
}
