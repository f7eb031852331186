/*
 * Builds Notifications objects for Dagger: get() pulls a Context from the stored provider and
 * passes it to newInstance, so each call constructs a fresh Notifications.
 */
package ru.zentavex.core.common;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class Notifications_Factory implements Factory<Notifications> {
  private final Provider<Context> contextProvider;

  public Notifications_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public Notifications get() {
    return newInstance(contextProvider.get());
  }

  public static Notifications_Factory create(Provider<Context> contextProvider) {
    return new Notifications_Factory(contextProvider);
  }

  /**
   * Static path that skips the provider, for callers that already hold a Context.
   */
  public static Notifications newInstance(Context context) {
    return new Notifications(context);
  }
}
