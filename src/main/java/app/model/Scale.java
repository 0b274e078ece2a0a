package app.model;

public enum Scale {
  NONE(1f, "-"), SM32_45(19f, "SM32 / SM45"), G(22.5f, "G"), REA(29f, "REA"), I(32f, "I"), O_UK(43.5f, "0 (UK)"), O(
    45f, "0"), O_US(48f, "0 (US)"), S(64f, "S"), OO(76f, "00"), HO(87f, "H0"), TT(120f, "TT"), N_UK(148f, "N (UK)"), N(
    160f, "N"), Z(220f, "Z"), T(450f, "T");
  public static final Scale DEFAULT_SCALE = HO;

  private final float ratio;
  private final String label;

  /**
   * Initializes a new instance of the {@link Scale} class.
   *
   * @param ratio the scale ratio
   * @param name  the scale name
   */
  Scale(float ratio, String name) {
    this.ratio = ratio;
    // Whole ratios print without decimals: HO gives "H0 (1:87)", and G gives "G (1:22.5)".
    this.label = name + " (1:" + ((ratio == Math.round(ratio)) ? Integer.toString((int)ratio) : Float.toString(ratio))
            + ")";
  }

  /**
   * Gets the scale from a ratio value
   *
   * @param ratio the scale ratio
   * @return the scale or null
   */
  public static Scale fromRatio(float ratio) {
    for (Scale scale : values()) {
      // Exact float match; returns null when no scale has this ratio.
      if (scale.ratio == ratio) {
        return scale;
      }
    }
    return null;
  }

  /**
   * Convert the specified length in this scale to the other scale
   *
   * @param toScale the scale to convert to
   * @param length  the length to convert
   * @return the converted length
   */
  public float convert(Scale toScale, float length) {
    // Multiplies by the source ratio and divides by the target: 100 in HO becomes 100 * 87 / 160 =
    // 54.375 in N.
    return this != toScale ? length * this.ratio / toScale.ratio : length;
  }

  public String toString() {
    return label;
  }

  public float getRatio() {
    return ratio;
  }
}
