/*
 * Supplies one shared, fixed set of limits and supported command stations, which
 * CapabilitiesFileLoader passes as the default capabilities. The single instance is created when
 * the class loads and is returned by getInstance. Each query answers from a constant or from an
 * enum set that is filled once in the private constructor.
 */
package app.capability;

import app.license.LicenseStatus;
import app.station.CommandStation;

import java.util.EnumSet;

/**
 * Hard coded default capabilities of demo system.
 */
public final class DemoCapabilities implements Capabilities {
  /**
   * Filled only in the constructor and never changed afterwards, so supportsInterface always sees
   * the same stations.
   */
  private final EnumSet<CommandStation> supportedTypes;
  
  /**
   * Created eagerly when the class loads, so getInstance never has to build it and never returns
   * null.
   */
  private static final DemoCapabilities instance = new DemoCapabilities();
  
  /**
   * Private, so the shared instance is the only one that can exist.
   */
  private DemoCapabilities() {
    // Every station listed here makes supportsInterface return true; any station not named, such
    // as BRIVOMEX, is reported as unsupported.
    supportedTypes = EnumSet.of(CommandStation.DEMO
        ,CommandStation.MARKLIN,CommandStation.TAMS,CommandStation.MC2,CommandStation.OPEN_DCC,CommandStation.RAPTOR,CommandStation.MRDIRECT
    ,CommandStation.TWINCENTER,CommandStation.INTELLIBOX,CommandStation.ECOS,CommandStation.SYSTEMS,CommandStation.CS2,CommandStation.LENZ
    ,CommandStation.LENZ_USB,CommandStation.LENZ_IP,CommandStation.S88_XPRESSNET_LI,CommandStation.MOBASBS,CommandStation.ZF5,CommandStation.ROCO
    ,CommandStation.Z21,CommandStation.HORNBY,CommandStation.NCE,CommandStation.BRAREVAN,CommandStation.RSLX,CommandStation.RMX
    ,CommandStation.RMX_NET,CommandStation.MUET,CommandStation.FCC,CommandStation.ZS1,CommandStation.ZS2,CommandStation.MX1
    ,CommandStation.MX10S,CommandStation.MX10N,CommandStation.MASSOTH,CommandStation.CALNEVAN,CommandStation.DINAMO,CommandStation.OM32
    ,CommandStation.OC32,CommandStation.DTC,CommandStation.DSI2,CommandStation.HSI88,CommandStation.HSI88_USB,CommandStation.CDB_PC
    ,CommandStation.CDB_CC,CommandStation.LODI_RE,CommandStation.LODI_S88,CommandStation.LODI_SC,CommandStation.UCON_S88,CommandStation.UCON_MANAGER
    ,CommandStation.ZALSARA,CommandStation.RC_LINK,CommandStation.BL_GBM16XN,CommandStation.GOT,CommandStation.KPF_SPEED_CAT,CommandStation.RZTEC_SPEEDBOX);
  }
  
  public final static DemoCapabilities getInstance() {
    return instance;
  }

  @Override
  public boolean supportsInterface(final CommandStation type) {
    // EnumSet membership is a constant-time bit test on the enum's ordinal.
    return supportedTypes.contains(type);
  }

  @Override
  public int getFeedbackCount() {
    // These limits are constants, so each call returns the same value no matter what layout is
    // loaded.
    return 32;
  }

  @Override
  public boolean hasCars() {
    return false;
  }

  @Override
  public int getAccessoryCount() {
    return 32;
  }

  @Override
  public int getSignalCount() {
    return 3;
  }

  @Override
  public int getBlockCount() {
    return 16;
  }

  @Override
  public boolean hasRoutes() {
    return false;
  }

  @Override
  public boolean isNetworked() {
    return false;
  }

  @Override
  public int getLocCount() {
    return 3;
  }

  @Override
  public int getLaneCount() {
    return 8;
  }

  @Override
  public int getActionCount() {
    return 3;
  }

  @Override
  public int getBoosterCount() {
    return 1;
  }

  @Override
  public LicenseStatus validate(final int productId, final int version, final String user) {
    // Returns NO_DATA for every product, version and user, because no license payload backs these
    // values.
    return LicenseStatus.NO_DATA;
  }

  @Override
  public int getInterfaceCount() {
    return 1;
  }

}
