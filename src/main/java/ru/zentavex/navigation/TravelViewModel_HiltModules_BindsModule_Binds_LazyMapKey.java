package ru.zentavex.navigation;

public final class TravelViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  // Keeps a reference to the key class so its name stays resolvable.
  static TravelViewModel keepFieldType;

  /**
   * Must stay equal to TravelViewModel's fully qualified class name.
   */
  public static String lazyClassKeyName = "ru.zentavex.navigation.TravelViewModel";
}
