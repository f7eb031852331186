/*
 * Supplies SessionStore instances to Dagger: get() resolves a TravelDatabase from the held
 * provider and wraps it in a new SessionStore through newInstance, which callers that already hold
 * a database can also use directly.
 */
package ru.zentavex.core.session;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.zentavex.core.database.TravelDatabase;

public final class SessionStore_Factory implements Factory<SessionStore> {
  private final Provider<TravelDatabase> databaseProvider;

  public SessionStore_Factory(Provider<TravelDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public SessionStore get() {
    return newInstance(databaseProvider.get());
  }

  public static SessionStore_Factory create(Provider<TravelDatabase> databaseProvider) {
    return new SessionStore_Factory(databaseProvider);
  }

  public static SessionStore newInstance(TravelDatabase database) {
    return new SessionStore(database);
  }
}
