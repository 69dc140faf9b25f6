/*
 * Integer codes naming an ad network, with zero meaning none.
 */
package net.mivorio.dev540217.app656642;

/** The ad networks a helper can serve. */
final class AdType {
  static final int NONE = 0;
  static final int ADMOB = 1;

  private AdType() {
  }
}
