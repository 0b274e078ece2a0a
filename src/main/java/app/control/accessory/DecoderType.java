package app.control.accessory;

/**
 * Specifies the hardware types supported by the LoDi devices.
 *
 * @see Operator
 */
public enum DecoderType {
  /** The default fallback constant when no other module genre is known. */
  UNKNOWN("?", 8, 8),

  /** The DC variant of the WD controller. */
  WD_DC_4("4-WD-DC", 4, 8),

  /** The AC variant of the WD controller. */
  WD_AC_4("4-WD-AC", 4, 8),

  /** The ACP variant of the WD controller. */
  WD_ACP_4("4-WD-ACP", 4, 8),

  /** The two-channel FS controller. */
  WD_FS_2("2-WD-FS", 2, 8),

  /** The two-channel FSM signal controller. */
  SD_FSM_2("2-SD-FSM", 2, 8),

  /** The signal controller with a maximum of 16 outputs. */
  SD_FL_16("16-SD-FL", 16, 16),

  /** The signal controller with a maximum of 32 outputs. */
  SD_FL_32("32-SD-FL", 32, 32),

  /** The LED controller. */
  C_LED_4("4-C-LED", 1, 8);

  /**
   * Declaration order matters: Operator.compareTo sorts types by their ordinal.
   */
  private final String name;
  private final int channels;
  private final int outputs;

  /**
   * Creates a new instance.
   *
   * @param name the name for display
   * @param channels the channels
   * @param outputs the output count
   */
  private DecoderType(String name, int channels, int outputs) {
    this.name = name;
    this.channels = channels;
    this.outputs = outputs;
  }

  public String getLabel() {
    return name;
  }

  /**
   * Returns the number of output channels.
   *
   * @return the outputs
   */
  public int getOutputs() {
    // This count sets how many addresses an Operator covers. SD_FL_32 covers 32, and C_LED_4
    // covers 8 despite having 1 channel. UNKNOWN also covers 8.
    return outputs;
  }

  @Override
  public String toString() {
    return name;
  }
}
