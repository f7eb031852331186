/*
 * Declares the method the activity component uses to inject MainActivity.
 */
package ru.zentavex;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
