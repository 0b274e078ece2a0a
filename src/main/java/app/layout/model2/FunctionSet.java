package app.layout.model2;

import java.util.Arrays;

/**
 * An immutable bit set, stored in words of 64 bits.
 */
public final class FunctionSet {

  private static final long[] EMPTY_WORDS = {};
  public static final FunctionSet EMPTY = new FunctionSet(EMPTY_WORDS);
  /**
   * The array is used without copying, so arrays given to ofWords must not be changed afterwards.
   */
  private final long[] words;


  private FunctionSet(long... words) {
    this.words = words;
  }

  public static FunctionSet of(long bits) {
    return bits == 0 ? EMPTY : new FunctionSet(bits);
  }

  /**
   * Creates an instance whose bit 0 is {@code t} and whose following bits are {@code bits}.
   *
   * @param t    the state of bit 0
   * @param bits the bits starting at index 1
   * @return the instance, or {@link #EMPTY} if no bit is set
   */
  public static FunctionSet ofFlagged(boolean t, long bits) {
    if (t == false && bits == 0) {
      return EMPTY;
    } else {
      // Shifting by one frees bit 0 for t. Bits 0b101 with t true give 0b1011.
      long shifted = bits << 1;
      if (t)
        shifted |= 1;
      // A non-negative value has bit 63 clear, so nothing was shifted out and one word is enough.
      // Otherwise bit 63 moves into a second word.
      if (bits >= 0)
        return new FunctionSet(shifted);
      var words = new long[] { shifted, bits >>> 63 & 1 };
      return new FunctionSet(words);
    }
  }

  public static FunctionSet ofWords(long[] words) {
    return words.length == 0 ? EMPTY : new FunctionSet(words);
  }

  public int wordCount() {
    return words.length;
  }

  public long wordAt(int index) {
    return words[index];
  }

  @Override
  public boolean equals(Object o) {
    boolean equals = true;
    if (this != o) {
      if (o != null && FunctionSet.class == o.getClass()) {
        var that = (FunctionSet) o;
        // Arrays.equals also compares length, so trailing zero words make two sets with the same
        // bits unequal.
        equals = Arrays.equals(this.words, that.words);
      } else {
        equals = false;
      }
    }
    return equals;
  }

  /**
   * Bit i of the result is the bit at states[i]; only the first 64 indexes are used.
   */
  public long packBits(int... states) {
    long bits = 0;
    int len = Math.min(states.length, Long.SIZE);
    for (int i = 0; i < len; i++)
      if (get(states[i]))
        bits = bits | 1L << i;
    return bits;
  }

  /**
   * Extracts a block of bits and returns them as the lower bits of a {@code long}.
   *
   * @param startIndex the start bit index
   * @param count      the number of bits
   * @return the extracted bits
   */
  public long extractBits(int startIndex, final int count) {
    long[] words = this.words;
    int len = words.length;
    int index = startIndex >> 6;
    if (count <= 0 || index >= len) {
      return 0;
    }
    int bit = startIndex & 0x3f;
    long next = words[index] >>> bit;
    // A start of 60 with count 8 gives extra = 4: four bits come from word 0 and four from word 1,
    // shifted up by 4. Bits past the last word read as 0.
    int extra = bit + count - Long.SIZE;
    // take the remaining bits from the next word
    if (extra > 0 && ++index < len) {
      next = next | (words[index] << (count - extra));
    }
    // masking count lower bits
    return count < Long.SIZE ? next & ((1L << count) - 1) : next;
  }

  public boolean any() {
    for (long word : words)
      if (word != 0)
        return true;
    return false;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(words);
  }

  /**
   * Inverts each bit of this list below {@code size}.
   * <p>
   * If {@code size = 8} and the bit array is initialized with {@code 0b101100}, then
   * this method returns
   * <code>0b11010011</code>.
   *
   * @param size the inverted size
   * @return a new instance or {@code this} if {@code size <= 0}
   */
  public FunctionSet invertBelow(int size) {
    if (size <= 0)
      return this;
    final long[] target;
    int tlen = words.length;
    // rlen is the number of words that hold size bits: size 65 gives 2. The result never has fewer
    // words than this set.
    int rlen = (size - 1 >> 6) + 1;
    target = new long[Math.max(rlen, tlen)];
    int index = 0;
    while (index < rlen && size > 0) {
      long mask = size < Long.SIZE ? (1L << size) - 1 : -1L;
      if (index < tlen)
        mask ^= words[index];
      target[index] = mask;
      index++;
      size -= Long.SIZE;
    }
    // the words above size keep their bits
    for (; index < tlen; index++)
      target[index] = words[index];
    return new FunctionSet(target);
  }

  /**
   * Returns the state of a single bit as a {@code boolean}. This method can be called concurrently
   * to itself.
   *
   * @param index the index of the bit
   * @return the state of the selected bit
   */
  public boolean get(int index) {
    int i = index >> 6;
    // An index past the last word reads as false.
    return i < words.length && (words[i] & 1L << (index & 0x3f)) != 0;
  }

  public FunctionSet set(int index, boolean turnoutState) {
    // Returns this when the bit already has the value. Clearing a bit never shrinks the array.
    if (get(index) == turnoutState)
      return this;
    int len = words.length;
    int offset = index >> 6;
    long mask = 1L << (index & 0x3f);
    var target = new long[Math.max(len, offset + 1)];
    for (int i = 0; i < len; i++)
      target[i] = words[i];
    if (turnoutState)
      target[offset] = target[offset] | mask;
    else
      target[offset] = target[offset] & ~mask;
    return new FunctionSet(target);
  }

  public FunctionSet setBits(long states, int count, int startIndex) {
    // get the count lower bits from {@code states}
    long mask = count < Long.SIZE ? (1L << count) - 1 : -1L;
    long next = states & mask;
    // Returns this when the block already holds these bits.
    if (count > 0 && extractBits(startIndex, count) != next) {
      int length = words.length;
      int offset = startIndex >> 6;
      int bit = startIndex & 0x3f;
      int extra = bit + count - Long.SIZE;
      boolean out = extra > 0;
      var temp = new long[Math.max(length, offset + (out ? 2 : 1))];
      for (int i = 0; i < length; i++)
        temp[i] = words[i];
      // clear the bits being replaced
      temp[offset] = temp[offset] & ~(mask << bit);
      // push the next bits into the requested block
      temp[offset] = temp[offset] | next << bit;
      // push the remaining bits into the following word
      if (out) {
        int shift = count - extra;
        // A start of 62 with count 4 gives shift 2. The two upper bits go into the low bits of the
        // next word, and mask >>> 2 = 0b11 clears exactly those.
        temp[offset + 1] = ((temp[offset + 1] & ~(mask >>> shift)) | (next >>> shift));
      }
      return new FunctionSet(temp);
    }
    return this;
  }

  @Override
  public String toString() {
    final int len;
    long word;
    StringBuilder builder = new StringBuilder((len = words.length) * Long.SIZE + 10);
    builder.append("Functions=");
    // The highest word is printed first, each most significant bit first, 64 characters per word.
    for (int i = len - 1; i >= 0; i--) {
      word = words[i];
      for (int j = Long.SIZE - 1; j >= 0; j--) {
        builder.append((((word & (1L << j)) != 0) ? '1' : '0'));
      }
    }
    return builder.toString();
  }
}
