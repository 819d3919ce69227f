package util;

public class Providers {
  /**
   * @return A provider that gets the value from the given one once, then keeps it.
   */
  public static <T> Provider<T> of(final Provider<T> provider) {
    return new Provider<T>() {
      private T value;

      @Override
      public synchronized T get() {
        if (value == null) {
          value = provider.get();
        }
        return value;
      }
    };
  }
}
