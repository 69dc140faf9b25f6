/*
 * Holds one instance, created when the nested Holder class first initializes.
 */
package net.mivorio.dev540217.app656642;

public final class Singleton {
  static final class Holder {
    public static final Singleton instance = new Singleton();
  }

  private Singleton() {
  }
}
