/*
 * Declares the method the service component uses to inject RoomService.
 */
package ru.zentavex.core.bluetooth;

public interface RoomService_GeneratedInjector {
  void injectRoomService(RoomService roomService);
}
