/*
 * STAND-IN. The project hides its own strings (log tag, messages, certificate type, TLS protocol
 * name, trusted certificates) behind StringTable.Lookup.decode; neither the encoded strings nor the
 * decoder are part of this source, and none is written here. decode returns the text it is given,
 * undecoded, so every hidden string reads as empty and no pinned socket factory can be built.
 */
package net.ralmero;

public class StringTable {
  public static class Lookup {
    /**
     * @return The given text, undecoded.
     */
    public static String decode(String text, String key) {
      return text;
    }
  }
}
