/*
 * Keeps one SlotState per channel index, all created in the constructor, so getChannel returns a
 * non-null state for any index below n.
 */
package app.protocol.fcc;

public final class ChannelArray {
  
  private final SlotState[] m_channels;
  
  public ChannelArray(int n) {
    m_channels = new SlotState[n];
    for (int i = 0; i < n; i++)  {
      m_channels[i] = new SlotState(i);
    }
  }
  
  public SlotState getChannel(int channel) {
    return m_channels[channel];
  }
}
