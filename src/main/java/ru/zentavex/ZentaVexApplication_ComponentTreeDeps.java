/*
 * An empty marker class with no members, fields or state.
 */
package ru.zentavex;

public final class ZentaVexApplication_ComponentTreeDeps {
}
