/*
 * Declares the method the singleton component uses to inject ZentaVexApplication.
 */
package ru.zentavex;

public interface ZentaVexApplication_GeneratedInjector {
  void injectZentaVexApplication(ZentaVexApplication zentaVexApplication);
}
