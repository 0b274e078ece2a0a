/*
 * Turns a license payload into capabilities. The inherited LicenseData constructor takes the raw
 * bytes first. This constructor then either sets fixed defaults or decodes a bit mask of
 * command-station groups, a 16-bit feature word and ten one-byte counts. Every field is set once
 * during construction, and the getters only return it. An IOException from the superclass escapes
 * the constructor, and CapabilitiesFileLoader turns it into a null result.
 */
package app.capability;

import app.collect.immutable.Sets;
import app.license.LicenseData;
import app.station.CommandStation;

import java.io.IOException;
import java.util.Set;

/**
 * Capabilities read from a license data payload.
 *
 */
public final class ParsedCapabilities extends LicenseData implements Capabilities {
  /**
   * Field initializers run after super(data) returns but before the rest of the constructor body,
   * so this set already exists when DEMO and the decoded groups are added.
   */
  private final Set<CommandStation> interfaceTypes = Sets.newHashSet();
  private final boolean hasBasicFeature;
  private final boolean cars;
  private final boolean routes;
  private final boolean programming;
  private final boolean extra;
  private final boolean networked;
  private final boolean serialServer;
  private final int interfaceCount;
  private final int feedbackCount;
  private final int accessoryCount;
  private final int boosterCount;
  private final int actionCount;
  private final int boardCount;
  private final int locCount;
  private final int blockCount;
  private final int signalCount;
  private final int laneCount;
  
  public ParsedCapabilities(final byte[] data) throws IOException {
    super(data);
    // DEMO is added before the branch, so both the default path and the decoded path support it.
    interfaceTypes.add(CommandStation.DEMO);
    // Decoding needs kind 2 and at least 0x12 (18) payload bytes, because the last byte read is at
    // offset 0x11. Any other kind, or a shorter payload, falls back to the constants below with
    // only DEMO supported.
    if (getKind() != 0x02 || getPayloadLength() < 0x12) {
      hasBasicFeature = true;
      cars = true;
      routes = false;
      networked = false;
      extra = false;
      programming = false;
      serialServer = false;
      interfaceCount = 1;
      feedbackCount = 32;
      accessoryCount = 34;
      boosterCount = 1;
      actionCount = 3;
      boardCount = 1;
      locCount = 3;
      blockCount = 16;
      signalCount = 3;
      laneCount = 8;
      }
    else {
      // The 32-bit value at offset 0 is a bit mask, and addInterfaceTypes maps each set bit to a
      // group of stations.
      addInterfaceTypes(readInt(0x00));
      // Feature flags come from the 16-bit word at offset 6. For example, tt = 0x0206 sets bits 1,
      // 2 and 9, so cars, routes and networked are true and the other flags are false.
      final int tt = readShort(0x06);
      hasBasicFeature = testBit(tt,0);
      
      cars = testBit(tt,1);
      routes = testBit(tt,2);
      programming = testBit(tt,3);
      extra = testBit(tt,8);
      networked = testBit(tt,9);
      serialServer = testBit(tt,10);
      // Offsets 0x08 to 0x11 hold one byte per count, in field order, and each byte is expanded by
      // decodeCount.
      interfaceCount = decodeCount(byteAt(0x08));
      feedbackCount = decodeCount(byteAt(0x09));
      accessoryCount = decodeCount(byteAt(0x0A));
      boosterCount = decodeCount(byteAt(0x0B));
      actionCount = decodeCount(byteAt(0x0C));
      boardCount = decodeCount(byteAt(0x0D));
      locCount = decodeCount(byteAt(0x0E));
      blockCount = decodeCount(byteAt(0x0F));
      signalCount = decodeCount(byteAt(0x10));
      laneCount = decodeCount(byteAt(0x11));
      }
  }

  private boolean testBit(int v,int bit) {
    // Builds a single-bit mask and tests it. For example, v = 0x0A and bit 1 gives 0x0A & 0x02 !=
    // 0, which is true.
    return (v & (1 << bit)) != 0;
  }

  // High bit set: inverted count; below 16: power of two; else 1.
  private int decodeCount(int v) {
    // For example, 0x85 inverts to 0x7A (122), 0x80 gives 127 and 0xFF gives 0. Masking with 255
    // keeps the result in the range 0 to 255 even if v arrives sign-extended.
    if ((v & 0x80) != 0) return ((~v) & 255);
    // For example, v = 0 gives 1, v = 5 gives 32 and v = 15 gives 32768.
    if (v < 16) return (1 << v);
    // Values from 16 to 127 all collapse to a count of 1.
    return 1;
  }

  /**
   * Each tested bit adds a fixed group of stations, and a station is added at most once because
   * the target is a set. The bits are checked out of numeric order, which has no effect on the
   * result. Bit 7 and bits 23 to 31 are never tested, so setting them adds nothing.
   */
  private void addInterfaceTypes(int i) {
    if (testBit(i,0)) {
      interfaceTypes.add(CommandStation.MARKLIN);
    }
    if (testBit(i,1)) {
      interfaceTypes.add(CommandStation.INTELLIBOX);
      interfaceTypes.add(CommandStation.TWINCENTER);
      interfaceTypes.add(CommandStation.TAMS);
      interfaceTypes.add(CommandStation.MC2);
      interfaceTypes.add(CommandStation.OPEN_DCC);
      interfaceTypes.add(CommandStation.RAPTOR);
      interfaceTypes.add(CommandStation.MRDIRECT);
    }
    // Bit 8 is the lowest bit of the second mask byte. For example, a mask of 0x00000103 enables
    // the bit 0, bit 1 and bit 8 groups.
    if (testBit(i,8)) {
      interfaceTypes.add(CommandStation.BRIVOMEX);
      interfaceTypes.add(CommandStation.BRIVOMEX_MC);
      interfaceTypes.add(CommandStation.BRIVOMEX_TCP);
      interfaceTypes.add(CommandStation.BRIVOMEX_SERVER);
      interfaceTypes.add(CommandStation.INTELLIBOX_USB);
      interfaceTypes.add(CommandStation.DR5000_USB);
    }
    if (testBit(i,6)) {
      interfaceTypes.add(CommandStation.ECOS); 
      interfaceTypes.add(CommandStation.SYSTEMS);
    }
    if (testBit(i,5)) {
      interfaceTypes.add(CommandStation.CS2);
    }
    if (testBit(i,2)) {
      interfaceTypes.add(CommandStation.LENZ);
      interfaceTypes.add(CommandStation.LENZ_USB);
      interfaceTypes.add(CommandStation.LENZ_IP);
      interfaceTypes.add(CommandStation.S88_XPRESSNET_LI);
      interfaceTypes.add(CommandStation.MOBASBS);
      interfaceTypes.add(CommandStation.ZF5);
    }
    if (testBit(i,9)) {
      interfaceTypes.add(CommandStation.ROCO);
      interfaceTypes.add(CommandStation.Z21);
    }
    if (testBit(i,17)) {
      interfaceTypes.add(CommandStation.HORNBY);
      interfaceTypes.add(CommandStation.NCE);
    }
    if (testBit(i,4)) {
      interfaceTypes.add(CommandStation.BRAREVAN);
      interfaceTypes.add(CommandStation.RSLX);
      interfaceTypes.add(CommandStation.FCC);
      interfaceTypes.add(CommandStation.MUET);
      interfaceTypes.add(CommandStation.ZS1);
      interfaceTypes.add(CommandStation.ZS2);
    }
    if (testBit(i,13)) {
      interfaceTypes.add(CommandStation.RMX);
      interfaceTypes.add(CommandStation.RMX_NET);
    }
    if (testBit(i,12)) {
      interfaceTypes.add(CommandStation.MASSOTH);
    }
    if (testBit(i,10)) {
      interfaceTypes.add(CommandStation.MX1);
      interfaceTypes.add(CommandStation.MX10S);
      interfaceTypes.add(CommandStation.MX10N);
    }
    if (testBit(i,21)) {
      interfaceTypes.add(CommandStation.CALNEVAN);
    }
    if (testBit(i,22)) {
      interfaceTypes.add(CommandStation.ZALSARA);
    }
    if (testBit(i,11)) {
      interfaceTypes.add(CommandStation.DINAMO);
      interfaceTypes.add(CommandStation.UCCI);
    }
    if (testBit(i,14)) {
      interfaceTypes.add(CommandStation.PM32);
      interfaceTypes.add(CommandStation.OM32);
      interfaceTypes.add(CommandStation.OC32);
      interfaceTypes.add(CommandStation.DTC);
    }
    if (testBit(i,3)) {
      interfaceTypes.add(CommandStation.HSI88);
      interfaceTypes.add(CommandStation.HSI88_USB);
      interfaceTypes.add(CommandStation.DSI2);
    }
    if (testBit(i,18)) {
      interfaceTypes.add(CommandStation.LODI_SC);
      interfaceTypes.add(CommandStation.LODI_S88);
      interfaceTypes.add(CommandStation.LODI_RE);
    }
    if (testBit(i,19)) {
      interfaceTypes.add(CommandStation.UCON_S88);
      interfaceTypes.add(CommandStation.UCON_MANAGER);
      interfaceTypes.add(CommandStation.DRADANIX);
    }
    if (testBit(i,15)) {
      interfaceTypes.add(CommandStation.CDB_PC);
      interfaceTypes.add(CommandStation.CDB_CC);
    }
    if (testBit(i,16)) {
      interfaceTypes.add(CommandStation.RC_LINK);
      interfaceTypes.add(CommandStation.BL_GBM16XN);
    }
    if (testBit(i,20)) {
      interfaceTypes.add(CommandStation.GOT);
      interfaceTypes.add(CommandStation.KPF_SPEED_CAT);
      interfaceTypes.add(CommandStation.RZTEC_SPEEDBOX);
    }
  }

  @Override
  public boolean supportsInterface(final CommandStation i) {
    // Answers from the set built in the constructor, which always includes DEMO.
    return interfaceTypes.contains(i);
  }


  @Override
  public int getFeedbackCount() {
    return feedbackCount;
  }


  @Override
  public boolean hasCars() {
    return cars;
  }


  @Override
  public int getAccessoryCount() {
    return accessoryCount;
  }

  
  @Override
  public int getSignalCount() {
    return signalCount;
  }


  @Override
  public int getBlockCount() {
    return blockCount;
  }


  @Override
  public boolean hasRoutes() {
    return routes;
  }


  @Override
  public boolean isNetworked() {
    return networked;
  }


  @Override
  public int getLocCount() {
    return locCount;
  }


  @Override
  public int getLaneCount() {
    return laneCount;
  }


  @Override
  public int getActionCount() {
    return actionCount;
  }


  @Override
  public int getBoosterCount() {
    return boosterCount;
  }


  @Override
  public int getInterfaceCount() {
    return interfaceCount;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    // Stations are listed in the set's iteration order, which is not necessarily the order they
    // were added.
    sb.append("\nInterface types:");
    for (final CommandStation s : interfaceTypes) {
      sb.append(" ");
      sb.append(s.name());
    }
    sb.append("\nInterface count = ");
    sb.append(interfaceCount);
    sb.append("\nFeedback count = ");
    sb.append(feedbackCount);
    sb.append("\nAccessory count = ");
    sb.append(accessoryCount);
    sb.append("\nBooster count = ");
    sb.append(boosterCount);
    sb.append("\nAction count = ");
    sb.append(actionCount);
    sb.append("\nBoard count = ");
    sb.append(boardCount);
    sb.append("\nLoc count = ");
    sb.append(locCount);
    sb.append("\nBlock count = ");
    sb.append(blockCount);
    sb.append("\nCars = ");
    sb.append(cars);
    sb.append("\nLane count = ");
    sb.append(laneCount);
    sb.append("\nRoutes = ");
    sb.append(routes);
    sb.append("\nNetworked = ");
    sb.append(networked);
    // Extra, programming and serial-server flags are reported here but have no getter in this
    // class.
    sb.append("\nExtra = ");
    sb.append(extra);
    sb.append("\nProgramming = ");
    sb.append(programming);
    sb.append("\nSerial Server = ");
    sb.append(serialServer);
    return sb.toString();
  }
}
