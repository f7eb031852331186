package ru.zentavex.core.bluetooth;

import android.app.Service;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class of RoomService in place of the one Hilt's Gradle plugin writes: injects the service
 * from ServiceC before its own onCreate runs.
 */
public abstract class Hilt_RoomService extends Service implements GeneratedComponentManagerHolder {
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @Override
  public void onCreate() {
    if (!injected) {
      injected = true;
      ((RoomService_GeneratedInjector) generatedComponent()).injectRoomService(UnsafeCasts.<RoomService>unsafeCast(this));
    }
    super.onCreate();
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  public final ServiceComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = new ServiceComponentManager(this);
        }
      }
    }
    return componentManager;
  }
}
