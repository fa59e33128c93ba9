/*
 * Collects flags as bits: addFlag(3) sets bit 3, so bits becomes 8.
 */
package app.util2;

public final class BitFlags {
    private int bits = 0;

    public int getBits() {
      return bits;
    }

    public BitFlags addFlag(int flag) {
      bits |= 1 << flag;
      return this;
    }
  }
