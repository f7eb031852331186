package ru.zentavex;

import android.app.Application;
import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class of ZentaVexApplication in place of the one Hilt's Gradle plugin writes: owns the root
 * component, which Dagger generates from ZentaVexApplication_HiltComponents.SingletonC.
 */
public abstract class Hilt_ZentaVexApplication extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerZentaVexApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_ZentaVexApplication.this))
          .build();
    }
  });

  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  /**
   * Injects before super.onCreate, so the application is complete when anything starts.
   */
  @Override
  public void onCreate() {
    if (!injected) {
      injected = true;
      ((ZentaVexApplication_GeneratedInjector) generatedComponent()).injectZentaVexApplication(UnsafeCasts.<ZentaVexApplication>unsafeCast(this));
    }
    super.onCreate();
  }
}
