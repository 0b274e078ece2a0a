package app.map.fragment;

import app.main.layout.ui.remote.RemoteControl;

/**
 * Receiver of step keys and of a remote control's commands: the throttle of the shown loc.
 */
public interface RemoteSink {

  /**
   * Whether a loc is shown and commands may act on it.
   */
  boolean isReady();

  /**
   * The remote control whose speed display follows the loc, or null to detach it.
   */
  void setRemoteControl(RemoteControl remote);

  /**
   * Sets the speed as a fraction, 0 to 1, of the loc's top speed.
   */
  void setSpeedFraction(float fraction);

  void speedUp();

  void speedDown();

  void stopLoc();

  void updateMotion();

  void toggleDecouple();

  void addReservation();

  void removeReservation();

  void refresh();
}
