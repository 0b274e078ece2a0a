package app.capability;

import app.license.LicenseValidator;
import app.station.CommandStation;

/**
 * What the licence allows: the interface types, the number of items of each kind, and the
 * features. {@link DemoCapabilities} without a licence, {@link ParsedCapabilities} from one.
 */
public interface Capabilities extends LicenseValidator {

  boolean supportsInterface(CommandStation type);

  int getInterfaceCount();

  int getFeedbackCount();

  int getAccessoryCount();

  int getBoosterCount();

  int getBlockCount();

  int getLocCount();

  int getLaneCount();

  int getActionCount();

  int getSignalCount();

  /**
   * @return whether cars (and the trains made of them) may be used
   */
  boolean hasCars();

  boolean hasRoutes();

  /**
   * @return whether the networked roles (server and master) are allowed
   */
  boolean isNetworked();

}
