/*
 * Enumerates the fixed states of one kind of signal accessory and exposes them through the
 * RouteSegment interface. Each constant pairs a SignalAspect with a display label: getValue passes
 * the aspect's raw bits through, getNode returns the aspect itself, and toString returns the
 * label. getOpposite defaults to NONE, but six constants override it to return one of the
 * _CURRENT, _EXPECT or _BOTH markers. Every constant reports the NMBS standard and the NONE
 * contact mode, and is active; only NONE is hidden.
 */
package app.layout.model2;

import app.collect.immutable.Messages;

public enum AccessoryState4 implements RouteSegment {
  /**
   * The labels of NONE and ALL go through Messages.translate when the enum class initialises, so
   * they are fixed for the rest of the run; the other labels are literals.
   */
  NONE(SignalAspect.getUndefined(), Messages.translate("accessory.state.none")),

  R(SignalAspect.getRestricted(), "R"),

  GR(SignalAspect.getRedAspect(), "Gr"),

  GRX(SignalAspect.getGreen(), "Gr + onderpaneel") {
    @Override
    public RouteSegment getOpposite() {
      return _CURRENT;
    }
  },

  GG(SignalAspect.getGreenShort(), "2G"),

  GGX(SignalAspect.getGreenYellowTwo(), "2G + onderpaneel") {
    @Override
    public RouteSegment getOpposite() {
      return _CURRENT;
    }
  },

  GRGH(SignalAspect.getGreenYellow(), "GrGH") {
    @Override
    public RouteSegment getOpposite() {
      return _EXPECT;
    }
  },

  GRGHX(SignalAspect.getProceedDouble(), "GrGH + onderpaneel") {
    @Override
    public RouteSegment getOpposite() {
      return _BOTH;
    }
  },

  GRGV(SignalAspect.getGreenGreen(), "GrGV") {
    @Override
    public RouteSegment getOpposite() {
      return _EXPECT;
    }
  },

  /**
   * No shared aspect exists for this state, so it is derived from GREEN with bit 0x800 set through
   * withBit11. GREEN is 0x103, so this becomes fromCode(0x903), a fresh instance because 0x903 has
   * no case there.
   */
  GRGVX(SignalAspect.getGreen().withBit11(), "GrGV + onderpaneel") {
    @Override
    public RouteSegment getOpposite() {
      return _BOTH;
    }
  },

  RMW(SignalAspect.getFlashRed(), "R+Mw"),

  /**
   * These three markers are what the overriding getOpposite methods return. They share UNDEFINED,
   * so getValue gives -1 for each of them.
   */
  _CURRENT(SignalAspect.getUndefined(), "Current"),

  _EXPECT(SignalAspect.getUndefined(), "Expect"),

  _BOTH(SignalAspect.getUndefined(), "Both"),

  ALL(SignalAspect.getBlocked(), Messages.translate("accessory.state.all"));

  private final SignalAspect aspect;
  private final String label;

  private AccessoryState4(SignalAspect aspect, String label) {
    this.aspect = aspect;
    this.label = label;
  }

  @Override
  public DeviceType getCategory() {
    // The category is not stored; it is looked up for each call through SignalUtils.
    return (SignalUtils.getSignalType(this));
  }

  @Override
  public ContactMode getSegment() {
    return (ContactMode.NONE);
  }

  @Override
  public int getValue() {
    return (aspect.getBits());
  }

  @Override
  public SignalAspect getNode() {
    return (aspect);
  }

  @Override
  public String toString() {
    return (label);
  }

  @Override
  public boolean matches(ObjectType o) {
    return (ObjectEquality.isSame(this, o));
  }

  @Override
  public RouteSegment getOpposite() {
    return (AccessoryState4.NONE);
  }

  @Override
  public boolean isHidden() {
    return (this == NONE);
  }

  @Override
  public boolean isActive() {
    return (true);
  }

  @Override
  public SignalStandard getTrack() {
    return (SignalStandard.NMBS);
  }

}
