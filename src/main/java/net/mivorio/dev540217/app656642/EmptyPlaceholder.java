/*
 * Declares a final class with no fields, constructors or methods.
 */
package net.mivorio.dev540217.app656642;

public final class EmptyPlaceholder {}
