package ru.zentavex

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

/**
 * Required for Hilt to inject into MainActivity.
 */
@HiltAndroidApp
class ZentaVexApplication : Application()
