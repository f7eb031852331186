/*
 * Makes Hilt set up dependency injection for the whole app.
 */
package ru.zentavex

import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp
class ZentaVexApplication : Hilt_ZentaVexApplication()
