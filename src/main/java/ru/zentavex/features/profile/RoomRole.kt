/*
 * Role names are persisted as text, so renaming a constant loses saved rooms.
 */
package ru.zentavex.features.profile

enum class RoomRole { HOST, GUEST }
