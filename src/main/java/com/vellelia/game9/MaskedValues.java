/*
 * Stores numbers XOR-ed with masks taken from System.nanoTime when the class loads: one mask for
 * ints and float bits, and one for longs. Each read XORs the stored bits with the same mask to get
 * the plain value back. Arithmetic unmasks, computes and remasks in one step.
 */
package com.vellelia.game9;

/**
 * Holds int, long and float values XOR-masked with a per-run key, so they are not kept in memory in plain form.
 */
public class MaskedValues {
  // per-run masks
  private static final int  maskInt  = (int)System.nanoTime();
  private static final long maskLong = System.nanoTime();

  public static class MaskedFloat {
    private int bits;

    public MaskedFloat() {
      setValue(0f);
    }

    public MaskedFloat(final float val) {
      setValue(val);
    }

    public void setValue(final float val) {
      // Masks the float's bit pattern rather than its numeric value.
      bits = Float.floatToRawIntBits(val) ^ maskInt;
    }

    public float getValue() {
      return Float.intBitsToFloat(bits ^ maskInt);
    }

    public float add(final float n) {
      final float sum = Float.intBitsToFloat(bits ^ maskInt) + n;
      bits = Float.floatToRawIntBits(sum) ^ maskInt;
      return sum;
    }
  }

  public static class MaskedLong {
    private long bits;

    public MaskedLong() { setValue(0L); }
    public MaskedLong(final long val) { setValue(val); }

    public void setValue(long val) { bits = val ^ maskLong; }
    /**
     * Copies the masked bits as they are, which works because every MaskedLong shares the same
     * mask.
     */
    public void copyFrom(final MaskedLong val) { bits = val.getRaw(); }
    public long getValue() { return bits ^ maskLong; }
    public long getRaw() { return bits; }
    public void add(long val) {
      final long temp = (bits ^ maskLong) + val;
      bits = maskLong ^ temp;
    }
    public void refresh() {
      // Ends at zero: 0x4a is set, then 0x4a is subtracted.
      setValue(0x4a);
      add(-0x4a);
    }
  }

  public static class MaskedInt {
    private int bits;

    MaskedInt() { setValue(0); }
    MaskedInt(final int val) { setValue(val); }

    public void setValue(final int val) { bits = val ^ maskInt; }
    public int getValue() { return bits ^ maskInt; }
    public void add(int val) {
      final int temp = (bits ^ maskInt) + val;
      bits = maskInt ^ temp;
    }
    public void increment() { bits = (((bits ^ maskInt) + 1) ^ maskInt); }
    public void decrement() { bits = (((bits ^ maskInt) - 1) ^ maskInt); }
    public void orBits(int val) { bits = ((val | (bits ^ maskInt)) ^ maskInt); }
    public int andBits(int val) { return val & (bits ^ maskInt); }
    public void reset() {
      setValue(0x4a);
      add(-0x4a);
    }
    public void setToOne() {
      setValue(0x15);
      // 0x15 is 21; adding -0x14 (20) leaves 1.
      add(-0x14);
    }
    public boolean isOne() { return (((bits ^ maskInt) + 9) == 10); }
    /**
     * Adding 9 before comparing makes values from Integer.MAX_VALUE - 8 upward wrap negative, so
     * they report false. isPositive likewise reports false from Integer.MAX_VALUE - 10 upward.
     */
    public boolean isAboveOne() { return (((bits ^ maskInt) + 9) > 10); }
    public boolean isZero() {
      return (((bits ^ maskInt) + 11) == 11);
    }
    public boolean isPositive() { return (((bits ^ maskInt) + 11) > 11); }
  }
}
