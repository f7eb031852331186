/*
 * Binds ClassicBluetooth as the app-wide Transport, so every injected Transport receives it.
 */
package ru.zentavex

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import ru.zentavex.core.bluetooth.ClassicBluetooth
import ru.zentavex.core.transport.Transport

@Module
@InstallIn(SingletonComponent::class)
abstract class TransportModule {
    @Binds
    abstract fun transport(implementation: ClassicBluetooth): Transport
}
