package app.elvabex;

public class ValueCodec
  {
  public static float decodeFine(int value)
    {
    // Without this check, 0 would decode to 1e-4.
    if (value == 0)
      {
      return 0;
      }

    // 4-bit mantissa, exponent in the upper bits
    int bits = ((value & 0x000f) << 19) | ((value >> 4) + 127 << 23);
    // Example: 0x21 gives 2^2 * 1.0625 = 4.25, times 1e-4.
    float result = Float.intBitsToFloat(bits);
    result *= 1.0E-4f;

    return result;
    }

  //---------------------------------------------------------------------------

  public static float decodeCoarse(int value)
    {
    // 5-bit mantissa, exponent in the upper bits
    int bits = ((value & 0x001f) << 18) | ((value >> 5) + 127 << 23);
    // Example: 0x41 gives 4.125 * 0.032 = 0.132.
    float result = Float.intBitsToFloat(bits);
    result *= 0.032f;

    return result;
    }
  }
