/*
 * Receives raw device bytes; only the first len bytes of buffer count.
 */
package sensor.speed;

public interface SpeedDataListener {

  void onData(byte[] buffer, int len);
}
