/*
 * Translates between layout model objects and the integer codes and short strings a command
 * station exchanges: function symbols and descriptions, accessory kinds, turnout, signal and relay
 * subtypes, state ordinals, locomotive and wagon types, decoder protocols, CV programming
 * parameters and accessory addresses. Most mappings come in pairs, with one method encoding and
 * another decoding. Several codes collapse onto one model value, so a round trip can return a
 * different but equivalent code. getSignalOutput, getCrossingOutput and getRelayOutput reorder
 * states the same way toStateValue does, so ordinals read from the station agree with ordinals
 * written to it. The text parsers handle bracketed property lines, comma lists, extended address
 * lists and END reply lines, logging problems and, for property and END lines, returning null.
 * Every member is static and the only shared state is the logger.
 */
package app.decoder.convert;

import app.station.Accessory;
import app.station.CommandResult;
import app.layout.model2.AccessoryState;
import app.layout.model2.AccessoryState3;
import app.layout.model2.Address;
import app.layout.model2.Address4;
import app.layout.model2.Block;
import app.layout.model2.CarType;
import app.layout.model2.Controllable;
import app.layout.model2.CrossingState;
import app.layout.model2.CrossingType;
import app.layout.model2.CvValue;
import app.layout.model2.DecouplerState;
import app.layout.model2.DeviceType;
import app.layout.model2.FunctionCatalog;
import app.layout.model2.ImpulseType;
import app.layout.model2.Junction;
import app.layout.model2.Junction2;
import app.layout.model2.LightState;
import app.layout.model2.LightType;
import app.layout.model2.LocomotiveType;
import app.layout.model2.ObjectType;
import app.layout.model2.Platform2;
import app.layout.model2.ElementCollection;
import app.layout.model2.RelayType;
import app.layout.model2.RollingStockType;
import app.layout.model2.RouteSegment;
import app.layout.model2.RouteView;
import app.layout.model2.SectionOptions;
import app.layout.model2.SectionSpec;
import app.layout.model2.SignalFactory;
import app.layout.model2.SignalSource;
import app.layout.model2.SignalType;
import app.layout.model2.SoundState;
import app.layout.model2.NamedElement;
import app.layout.model2.WagonType;
import loco.protocol.AddressInfo;
import loco.protocol.DccAddress;
import loco.protocol.DecoderType;
import loco.protocol.MfxAddress;
import loco.protocol.MotorolaAddress;
import loco.protocol.MultiAddress;
import loco.protocol.ProtocolCapabilities;
import loco.protocol.SelectableProtocol;
import loco.protocol.BrarevanAddress;
import app.collect.immutable.Builders;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ListDeque;
import app.collect.immutable.ParseUtil;
import app.pairs.IndexedPairs;
import app.pairs.Pair;

import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Conversions between layout model objects and the integer codes and strings
 * used by the command station.
 */
final class TypeMappings {
    /**
     * Receives warnings for unterminated property lines, over-long accessory names and unparsable
     * END lines, and a severe entry for a bad address token.
     */
    private static final Logger logger = Logger.getLogger(TypeMappings.class.getName());

    /**
     * Not instantiable; every member is used through the class.
     */
    private TypeMappings() {
    }

    // --- Helper utilities ---

    private static int countCsvItems(String text) {
        int idx = -1;
        int count = 1;
        while ((idx = text.indexOf(',', idx + 1)) >= 0) {
            ++count;
        }
        return count;
    }

    public static String toMappingName(String name) {
        // A name of up to 16 characters is returned unchanged. A longer one keeps its first 15
        // characters and gets '~' appended, so a 20-character name becomes exactly 16 characters.
        // findVehicle recognises this shape and matches it by prefix.
        return name.length() <= 16 ? name : name.substring(0, 15) + "~";
    }

    // ==================== Vehicle Type Parsing ====================

    public static LocomotiveType parseLocoType(String value) {
        // Accepts either the text form "LOCO_TYPE_<kind>..." written by getLocoDescription, where
        // only the letter after the prefix counts, or a bare number handed to getLocoType. The
        // number path is guarded because getLocoType maps every value up to 10, negatives
        // included, to STEAM.
        LocomotiveType result = null;
        if (value.startsWith("LOCO_TYPE_")) {
            // "LOCO_TYPE_" is 10 characters, so index 10 is the first letter of the kind.
            // "LOCO_TYPE_E" from getLocoDescription gives ELECTRIC. An unknown letter or nothing
            // after the prefix gives null.
            if (10 < value.length()) {
                switch (value.charAt(10)) {
                case 'S': result = LocomotiveType.STEAM; break;
                case 'D': result = LocomotiveType.DIESEL; break;
                case 'E': result = LocomotiveType.ELECTRIC; break;
                case 'M': result = LocomotiveType.MISC; break;
                }
            }
        } else {
            // A negative number leaves the result null. "12" goes through getLocoType and gives
            // DIESEL.
            final int code = ParseUtil.parseInt(value, -1);
            if (code >= 0) {
                result = getLocoType(code);
            }
        }
        return result;
    }

    public static String getMappingName(NamedElement vehicle) {
        // Shortens the vehicle's name through toMappingName, so it is at most 16 characters long.
        return toMappingName(vehicle.getName());
    }

    public static int getFunctionSymbol(Platform2 function) {
        // Maps a function to a symbol code by testing its name one family at a time. Null gives
        // -1, and an empty name or a name outside every family gives 2. Values above 255 are a
        // base code plus a multiple of 256, e.g. 7 + 5 * 256 = 1287 for "sound.coupler".
        // functionFromSymbol turns these codes back into names.
        if (function == null) {
            return -1;
        } else {
            final String name = function.getName();
            if (name == null || name.length() == 0) {
                return 2;
            } else if (name.startsWith("light")) {
                // Tested left to right with startsWith, so "light.main.x" gives 3 and "light.2b"
                // gives 5, while any other light name such as "light.1" or "light.cabin" gives 4.
                // "light.destination" shares 5 + 256 with "light.number", so decoding it yields
                // "light.number".
                return name.startsWith("light.main") ? 3 :
                       (name.startsWith("light.head") ? 35 :
                        (name.equals("light.interior") ? 4 + 256 :
                         (name.equals("light.number") || name.equals("light.destination")) ? 5 + 256 :
                         (name.equals("light.driving.wheel") ? 5 + 768 :
                          (name.startsWith("light.shunt") ? 5 + 1024 :
                           (name.startsWith("light.3") ? 4 + 768 :
                            (name.startsWith("light.2") ? 5 : 4))))));
            } else if (name.startsWith("sound")) {
                // Sound names are tested in this order and the first test that matches decides.
                // The startsWith tests also accept longer names, so "sound.horn.long" gives 37.
                if (name.equals("sound.bell")) {
                    return 36;
                }
                if (name.startsWith("sound.horn")) {
                    return 37;
                }
                if (name.startsWith("sound.music")) {
                    return 8;
                }
                if (name.startsWith("sound.brake")) {
                    return 7 + 256;
                }
                if (name.startsWith("sound.coupler")) {
                    return 7 + 5 * 256;
                }
                if (name.startsWith("sound.buffer")) {
                    return 7 + 15 * 256;
                }
                if (name.startsWith("sound.whistle")) {
                    // Only the exact name "sound.whistle.short" gets 7 + 8 * 256 = 2055;
                    // "sound.whistle" and every other whistle name get 38.
                    return name.equals("sound.whistle.short") ? 7 + 8 * 256 : 38;
                }
                if (name.startsWith("sound.coal")) {
                    return 42;
                }
                if (name.startsWith("sound.announce")) {
                    return 9;
                }
                if (name.startsWith("sound.door")) {
                    return 39;
                }
                if (name.startsWith("sound.fan")) {
                    return 40;
                }
                if (name.startsWith("sound.brake")) {
                    return 7 + 1 * 256;
                }
                if (name.startsWith("sound.air")) {
                    return 41 + 2 * 256;
                }
                if (name.startsWith("sound.steam.blow")) {
                    return 7 + 4 * 256;
                }
                if (name.startsWith("sound.radio")) {
                    return 9 + 4 * 256;
                }
                if (name.startsWith("sound.coupler")) {
                    return 7 + 5 * 256;
                }
                if (name.equals("sound.pump")) {
                    return 41 + 5 * 256;
                }
                if (name.startsWith("sound.track")) {
                    return 7 + 6 * 256;
                }
                if (name.startsWith("sound.notch.up")) {
                    // Notch sounds use base codes 71 and 72 instead of 7, so up is 71 + 6 * 256 =
                    // 1607 and down is 1608.
                    return 71 + 6 * 256;
                }
                if (name.startsWith("sound.notch.down")) {
                    return 72 + 6 * 256;
                }
                if (name.equals("sound.sand")) {
                    return 7 + 46 * 256;
                }
                if (name.startsWith("sound.buffer")) {
                    return 7 + 15 * 256;
                }
                if (name.startsWith("sound.curve")) {
                    return 7 + 43 * 256;
                }
                if (name.startsWith("sound.cylinder")) {
                    return 7 + 45 * 256;
                }
                if (name.equals("sound.3")) {
                    return 7 + 7 * 256;
                }
                if (name.equals("sound.4")) {
                    return 7 + 44 * 256;
                }
                if (name.equals("sound.5")) {
                    return 7 + 47 * 256;
                }
                // A sound name that no test above matches gets 7, the same code functionFromSymbol
                // decodes as "sound.1".
                return 7;
            } else if (name.equals("direct")) {
                // Only the exact name "direct" matches here, while decouple and pantograph accept
                // any name with that prefix.
                return 11;
            } else if (name.startsWith("decouple")) {
                return 32;
            } else if (name.startsWith("pantograph")) {
                return 34;
            } else if (name.equals("slow")) {
                return 10;
            } else if (name.equals("smoke")) {
                return 33;
            } else {
                // Names outside every family, and near misses such as "smoke2" that fail the exact
                // tests, fall back to 2 like an empty name.
                return 2;
            }
        }
    }

    public static Platform2 functionFromSymbol(int code, FunctionCatalog catalog) {
        // Reverses getFunctionSymbol by choosing one name per code and asking the catalog for it.
        // A negative code gives null, while a code with no case, such as 2 or 6, returns
        // Platform2.NONE without touching the catalog. Generic names stand for the catch-all
        // codes: 4 becomes "light.1" and 7 becomes "sound.1". So a function that encoded as 4
        // because it was "light.cabin" comes back under a different name.
        if (code < 0) {
            return null;
        } else {
            final String name;
            switch (code) {
            case 3: name = "light.main"; break;
            case 4: name = "light.1"; break;
            case 5: name = "light.2"; break;
            case 7: name = "sound.1"; break;
            case 8: name = "sound.music"; break;
            case 9: name = "sound.announce"; break;
            case 10: name = "slow"; break;
            case 11: name = "direct"; break;
            case 32: name = "decouple"; break;
            case 33: name = "smoke"; break;
            case 34: name = "pantograph"; break;
            case 35: name = "light.head"; break;
            case 36: name = "sound.bell"; break;
            case 37: name = "sound.horn"; break;
            case 38: name = "sound.whistle"; break;
            case 39: name = "sound.door"; break;
            case 40: name = "sound.fan"; break;
            case 42: name = "sound.coal"; break;
            // Labels are compile-time constants, so 4 + 256 is the case 260 and 7 + 47 * 256 is
            // 12039.
            case 4 + 256: name = "light.interior"; break;
            case 5 + 256: name = "light.number"; break;
            case 7 + 1 * 256: name = "sound.brake"; break;
            case 41 + 2 * 256: name = "sound.air"; break;
            case 4 + 3 * 256: name = "light.3"; break;
            case 5 + 3 * 256: name = "light.driving.wheel"; break;
            case 5 + 4 * 256: name = "light.shunt"; break;
            case 7 + 4 * 256: name = "sound.steam.blow"; break;
            case 9 + 4 * 256: name = "sound.radio"; break;
            case 7 + 5 * 256: name = "sound.coupler"; break;
            case 41 + 5 * 256: name = "sound.pump"; break;
            case 7 + 6 * 256: name = "sound.track"; break;
            case 71 + 6 * 256: name = "sound.notch.up"; break;
            case 72 + 6 * 256: name = "sound.notch.down"; break;
            case 7 + 7 * 256: name = "sound.3"; break;
            case 7 + 8 * 256: name = "sound.whistle.short"; break;
            case 7 + 15 * 256: name = "sound.buffer"; break;
            case 7 + 43 * 256: name = "sound.curve"; break;
            case 7 + 44 * 256: name = "sound.4"; break;
            case 7 + 45 * 256: name = "sound.cylinder"; break;
            case 7 + 46 * 256: name = "sound.sand"; break;
            case 7 + 47 * 256: name = "sound.5"; break;
            default: return Platform2.NONE;
            }
            // The chosen name only selects the entry; whatever catalog.find returns for it is
            // returned unchanged.
            return catalog.find(name);
        }
    }

    public static int getFunctionDescription(Platform2 f) {
        // Encodes the same functions into a second, smaller code set: null gives -1, and an empty
        // or unmatched name gives 0. Most light and sound names need an exact match, so
        // "sound.whistle.short" gives the sound fallback 13 and "light.driving.wheel" the light
        // fallback 4. functionFromDescription reverses these codes.
        if (f == null) {
            return -1;
        } else {
            final String name = f.getName();
            if (name == null || name.length() == 0) {
                return 0;
            } else if (name.startsWith("light")) {
                return name.equals("light.main") ? 2 :
                    (name.startsWith("light.head") ? 3 :
                     (name.equals("light.cabin") ? 16 :
                      (name.equals("light.interior") ? 5 :
                       (name.equals("light.number") ? 20 : 4))));
            } else if (name.startsWith("sound")) {
                // Only the announce and door tests use startsWith and every other sound test is
                // exact. A sound name matching none gives 13, which decodes as "sound.1".
                return name.equals("sound.bell") ? 6 :
                    (name.equals("sound.horn") ? 7 :
                     (name.equals("sound.music") ? 14 :
                      (name.equals("sound.brake") ? 15 :
                       (name.equals("sound.coupler") ? 19 :
                        (name.equals("sound.buffer") ? 21 :
                         (name.equals("sound.whistle") ? 22 :
                          (name.equals("sound.engine") ? 27 :
                           (name.equals("sound.coal") ? 29 :
                            (name.startsWith("sound.announce") ? 31 :
                             (name.startsWith("sound.door") ? 32 :
                              (name.equals("sound.2") ? 18 : 13)))))))))));
            } else if (name.equals("direct")) {
                return 1;
            } else if (name.startsWith("decouple")) {
                return 8;
            } else if (name.startsWith("pantograph")) {
                return 9;
            } else if (name.equals("slow")) {
                return 11;
            } else if (name.equals("smoke")) {
                return 12;
            } else {
                return 0;
            }
        }
    }

    public static Platform2 functionFromDescription(int code, FunctionCatalog catalog) {
        // Reverses getFunctionDescription. Unlike functionFromSymbol, code 0 also gives null,
        // matching the 0 that getFunctionDescription writes for unnamed or unknown functions. Some
        // codes share a name (7 and 10 for the horn, 12 and 17 for smoke, 27 and 28 for the engine
        // sound), and these encode back as 7, 12 and 27. Codes with no case, such as 23 to 26 or
        // 30, give Platform2.NONE.
        if (code < 0) {
            return null;
        } else {
            final String name;
            switch (code) {
            case 1: name = "direct"; break;
            case 2: name = "light.main"; break;
            case 3: name = "light.head"; break;
            case 4: name = "light.1"; break;
            case 5: name = "light.interior"; break;
            case 6: name = "sound.bell"; break;
            case 7: case 10: name = "sound.horn"; break;
            case 8: name = "decouple"; break;
            case 9: name = "pantograph"; break;
            case 11: name = "slow"; break;
            case 12: case 17: name = "smoke"; break;
            case 13: name = "sound.1"; break;
            case 14: name = "sound.music"; break;
            case 15: name = "sound.brake"; break;
            case 16: name = "light.cabin"; break;
            case 18: name = "sound.2"; break;
            case 19: name = "sound.coupler"; break;
            case 20: name = "light.number"; break;
            case 21: name = "sound.buffer"; break;
            case 22: name = "sound.whistle"; break;
            case 27: case 28: name = "sound.engine"; break;
            case 29: name = "sound.coal"; break;
            case 31: name = "sound.announce"; break;
            case 32: name = "sound.door"; break;
            case 0: return null;
            default: return Platform2.NONE;
            }
            return catalog.find(name);
        }
    }

    // ==================== Block Outputs ====================

    private static ObjectType getSignalOutput(Junction j, int ordinal) {
        // Ordinals outside the aspect list give null. A signal with a single aspect is not
        // swapped, so ordinal 0 returns that aspect.
        final List<RouteSegment> aspects = j.getOrientation().getAspects();
        final int n = aspects.size();
        if (ordinal >= 0 && ordinal < n) {
            // The first two aspects are swapped between station ordinal and model order. For [a,
            // b, c], ordinal 0 gives b, 1 gives a and 2 gives c. toStateValue applies the same
            // swap.
            return aspects.get(n > 1 && ordinal < 2 ? 1 - ordinal : ordinal);
        } else {
            return null;
        }
    }

    private static ObjectType getTurnoutOutput(Controllable s, int ordinal) {
        // A turnout whose options report hasOptions and that is driven through one address has
        // only two ordinals. Ordinal 0 returns the current head if it is engaged, otherwise the
        // first position. Ordinal 1 returns the head if it is inactive, otherwise the position at
        // index 2, so that list needs at least three entries. All other turnouts index the
        // position list directly.
        final SectionOptions options = s.getSignalAspect();
        final List<? extends ObjectType> positions = options.getElements();
        if (options.hasOptions() && hasNoSubtype(s)) {
            final SectionSpec state = (SectionSpec) s.getHead();
            if (ordinal == 0) {
                return state.isEngaged() ? state :
                    positions.get(0);
            } else if (ordinal == 1) {
                return state.isInactive() ? state :
                    positions.get(2);
            } else {
                return null;
            }
        } else if (ordinal >= 0 && ordinal < positions.size()) {
            return positions.get(ordinal);
        } else {
            return null;
        }
    }

    private static ObjectType getCrossingOutput(Junction2 j, int ordinal) {
        // For a non-bridge crossing with states [a, b, c], ordinal 0 gives c and ordinal 2 gives
        // a; a bridge keeps the list order.
        final CrossingType gate = j.getHandler();
        final List<CrossingState> states = gate.getStates();
        final int n = states.size();
        if (ordinal >= 0 && ordinal < n) {
            // Crossing states are reversed unless the crossing is a bridge. With two states,
            // ordinal 0 gives the last one. toStateValue mirrors this.
            return gate.isBridge() ? states.get(ordinal) :
                states.get(n - 1 - ordinal);
        } else {
            return null;
        }
    }

    private static ObjectType getRelayOutput(SignalSource r, int ordinal) {
        // For an on/off relay with states [a, b], ordinal 0 gives b and 1 gives a; any other relay
        // type keeps list order.
        final RelayType type = r.getAspect();
        final List<AccessoryState> states = type.getStates();
        final int n = states.size();
        if (ordinal >= 0 && ordinal < n) {
            // On/off relays use reversed state order, so this must stay in step with
            // toStateValue.
            return type.isOnOff() ? states.get(n - 1 - ordinal) :
                states.get(ordinal);
        } else {
            return null;
        }
    }

    public static RelayType getRelayType(int code) {
        // Code 18 is the only A_B relay; 14, 15, 16, 27 and 28 are on/off. getObjectKind files 14
        // and 15 under LIGHT, so only 16, 18, 27 and 28 reach this method from createAccessory.
        // getAccessorySymbol writes back 18 for A_B and 16 otherwise, so 27 and 28 come back as
        // 16.
        switch (code) {
        case 18: return RelayType.A_B;
        case 14:
        case 15:
        case 16:
        case 27:
        case 28: return RelayType.ON_OFF;
        default: return RelayType.NONE;
        }
    }

    // ==================== Protocol Prefixes ====================

    public static SelectableProtocol parseAccessoryProtocol(String typeString) {
        // Only the start of the string is tested, so a full switch token such as "DCC12g" or
        // "MOT5r" from formatSwitch also works. Both "MM" and "MOT" give MOTOROLA. Anything else
        // gives DEFAULT, which matches the missing prefix that formatAccessoryProtocol and
        // formatSwitch write for other protocols.
        if (typeString.startsWith("DCC")) {
            return SelectableProtocol.DCC;
        } else if (typeString.startsWith("MM") || typeString.startsWith("MOT")) {
            return SelectableProtocol.MOTOROLA;
        } else {
            return SelectableProtocol.DEFAULT;
        }
    }

    public static String formatAccessoryProtocol(SelectableProtocol protocol) {
        // Writes the prefix parseAccessoryProtocol reads back; every protocol other than DCC and
        // MOTOROLA gets no prefix text.
        switch(protocol) {
        case DCC:
            return "DCC";
        case MOTOROLA:
            return "MM";
        default:
            return "";
        }
    }

    // ==================== Object Kind/Type Mapping ====================

    public static DeviceType getObjectKind(int code) {
        // Any code up to 4, negative ones included, is a turnout. Codes 19 and 20 are turnouts as
        // well, and 16, 18 and 27 to 28 are relays.
        if (code <= 4) {
            return DeviceType.TURNOUT;
        } else if (code <= 13) {
            // 5..13
            return DeviceType.SIGNAL;
        } else if (code <= 15) {
            // 14..15
            return DeviceType.LIGHT;
        } else if (code == 17) {
            // The bounds are tested in ascending order, so 17 and the 16 / 18 test must come
            // before code <= 20; otherwise 16 to 18 would be taken as turnouts. Code 33 and
            // anything higher give UNKNOWN.
            return DeviceType.DECOUPLER;
        } else if (code == 16 || code == 18) {
            return DeviceType.RELAY;
        } else if (code <= 20) {
            // 19 - 20
            return DeviceType.TURNOUT;
        } else if (code <= 26) {
            // 21 .. 26
            return DeviceType.SIGNAL;
        } else if (code <= 28){
            return DeviceType.RELAY;
        } else if (code <= 32){
            // 29 .. 32
            return DeviceType.SIGNAL;
        } else {
            return DeviceType.UNKNOWN;
        }
    }

    /**
     * A block without a subtype is driven through one address: no extended address ("addrext").
     */
    private static boolean hasNoSubtype(Block s) {
        // A null chain or one holding a single address counts as one address; two or more
        // addresses give false.
        final Address chain = s.getSwitchState();
        return chain == null || chain.size() <= 1;
    }

    private static int getSignalCode(Junction s) {
        // Each listed signal type has its own code, and getSignalType reads it back to the same
        // type. The exception is NL_LOW, which shares 24 with NL_P and comes back as NL_P. Any
        // other type falls back to 9 when driven by one address and 11 otherwise, which decode as
        // DE_HP0_1 and DE_HP0_1_2.
        final SignalType fnc = s.getOrientation();
        switch (fnc) {
        case BE_HOME:
            return 22;
        case DE_VR0_1_2:
            return 32;
        case NL_P: case NL_LOW:
            return 24;
        case DE_HP0_1_2:
            return 11;
        case DE_HP0_2:
            return 10;
        case DE_HP0_1_2_SH1:
            return 12;
        case DE_HP0_1:
            return 9;
        case DE_SH0_1:
            return 13;
        }
        return hasNoSubtype(s) ? 9 : 11;
    }

    private static int getTurnoutCode(Controllable s) {
        // THREE_WAY and FIVE_WAY both give 2, which getTurnoutType reads as THREE_WAY. A slip
        // gives 3 only when driven by one address and otherwise 4, which reads back as
        // CROSS_FIXED. NONE and any option without a case, LEFT included, give 0, which reads back
        // as LEFT.
        final SectionOptions options = s.getSignalAspect();
        switch (options) {
        case NONE: return 0;
        case RIGHT: return 1;
        case THREE_WAY: case FIVE_WAY: return 2;
        case CROSS_FIXED: return 4;
        case SINGLE_SLIP: case DOUBLE_SLIP:
            return hasNoSubtype(s) ? 3 : 4;
        case CURVED_LEFT: return 19;
        case CURVED_RIGHT: return 20;
        }
        return 0;
    }

    public static int getAccessorySymbol(Block model) {
        // Dispatches on the model's kind and casts it to the matching model type, so the object's
        // class must agree with its kind. Crossings, lights, sounds and unknown kinds give -1.
        final DeviceType kind = model.getType();
        switch (kind) {
        case TURNOUT:
            return getTurnoutCode((Controllable) model);
        case SIGNAL:
            return getSignalCode((Junction) model);
        case RELAY:
            return ((SignalSource) model).getAspect().isAB() ? 18 : 16;
        case DECOUPLER:
            return 17;
        default:
            return -1;
        }
    }

    public static int toStateValue(Block model, ObjectType s) {
        // Turns a model state into the ordinal the station uses, reversing toAccessoryState kind
        // by kind. Each reordering here matches the one in the corresponding output helper. Where
        // the ordinal comes from indexOf, a state absent from the list gives -1 before any
        // reordering.
        final DeviceType kind = model.getType();
        int result = 0;
        switch (kind) {
        case TURNOUT: {
            final Controllable t = (Controllable) model;
            final SectionOptions options = t.getSignalAspect();
            final List<? extends ObjectType> pos = options.getElements();
            if (options.hasOptions() && hasNoSubtype(t)) {
                // Same two-ordinal rule as getTurnoutOutput: an engaged state is 0 and any other
                // state is 1, so s must be a SectionSpec.
                result = ((SectionSpec) s).isEngaged() ? 0 : 1;
            } else {
                result = pos.indexOf(s);
            }
            break;
        }
        case SIGNAL: {
            final Junction sig = (Junction) model;
            final List<RouteSegment> aspects = sig.getOrientation().getAspects();
            result = aspects.indexOf(s);
            if (aspects.size() > 1 && result < 2) {
                // swap the first two aspects
                result = 1 - result;
            }
            break;
        }
        case DECOUPLER: {
            result = s == DecouplerState.ACTIVE ? 1 : 0;
            break;
        }
        case RELAY: {
            final SignalSource r = (SignalSource) model;
            final RelayType type = r.getAspect();
            final List<AccessoryState> spec = type.getStates();
            result = spec.indexOf(s);
            // For an on/off relay with states [a, b], a gives 1 and b gives 0, mirroring
            // getRelayOutput.
            if (type.isOnOff()) {
                result = spec.size() - 1 - result;
            }
            break;
        }
        case SOUND: {
            result = s == SoundState.ON ? 1 : 0;
            break;
        }
        case LIGHT: {
            result = s == LightState.ON ? 1 : 0;
            break;
        }
        case CROSSING: {
            final Junction2 j = (Junction2) model;
            final CrossingType gate = j.getHandler();
            final List<CrossingState> states = gate.getStates();
            result = states.indexOf(s);
            // Returns directly instead of breaking; a non-bridge crossing with three states maps
            // index 0 to 2 and index 2 to 0.
            return gate.isBridge() ? result : states.size() - 1 - result;
        }
        default:
            // Kinds without a case, such as UNKNOWN, give -1.
            return -1;
        }
        return result;
    }

    public static ObjectType toAccessoryState(Block model, int ordinal) {
        // Turns a station ordinal into a model state. Decouplers, lights and sounds treat 1 as
        // active or on, and every other ordinal, negatives included, as the inactive or off state.
        // List-based kinds use the output helpers, which give null for an ordinal outside their
        // range, and unknown kinds give null.
        final DeviceType kind = model.getType();
        switch (kind) {
        case TURNOUT:
            return getTurnoutOutput((Controllable) model, ordinal);
        case DECOUPLER:
            return ordinal == 1 ? DecouplerState.ACTIVE : DecouplerState.INACTIVE;
        case CROSSING:
            return getCrossingOutput((Junction2) model, ordinal);
        case RELAY:
            return getRelayOutput((SignalSource) model, ordinal);
        case SIGNAL:
            return getSignalOutput((Junction) model, ordinal);
        case LIGHT:
            return ordinal == 1 ? LightState.ON : LightState.OFF;
        case SOUND:
            return ordinal == 1 ? SoundState.ON : SoundState.OFF;
        }
        return null;
    }

    public static SectionOptions getTurnoutType(int code) {
        // Decodes the turnout codes getObjectKind accepts: 0 to 4, 19 and 20. Any other value
        // gives NONE, which createAccessory passes on to the factory. That includes a negative
        // code, which getObjectKind still calls a turnout.
        switch (code) {
        case 0: return SectionOptions.LEFT;
        case 1: return SectionOptions.RIGHT;
        case 2: return SectionOptions.THREE_WAY;
        case 3: return SectionOptions.DOUBLE_SLIP;
        case 4: return SectionOptions.CROSS_FIXED;
        case 19: return SectionOptions.CURVED_LEFT;
        case 20: return SectionOptions.CURVED_RIGHT;
        default: return SectionOptions.NONE;
        }
    }

    public static SignalType getSignalType(int code) {
        // Several codes decode to one type: both 9 and 5 give DE_HP0_1, and 29 to 32 all give
        // DE_VR0_1_2. So getSignalCode can write a different member of the group than was read.
        // Codes 25 and 26 give DE_HP0_1_2, like 7 and 11. Every code getObjectKind calls a signal
        // has a case here; other codes give NONE.
        switch (code) {
        case 9: case 5: return SignalType.DE_HP0_1;
        case 10: case 6: return SignalType.DE_HP0_2;
        case 12: return SignalType.DE_HP0_1_2_SH1;
        case 11: case 7: return SignalType.DE_HP0_1_2;
        case 13: case 8: return SignalType.DE_SH0_1;
        case 22: case 21: return SignalType.BE_HOME;
        case 24: case 23: return SignalType.NL_P;
        case 26: case 25: return SignalType.DE_HP0_1_2;
        case 32: case 31: case 30: case 29: return SignalType.DE_VR0_1_2;
        default: return SignalType.NONE;
        }
    }

    public static LocomotiveType getLocoType(int code) {
        // Works by ranges: up to 10 (negatives included) and 68 to 72 give STEAM, 11 to 25 and 73
        // to 79 give DIESEL, and 26 to 60 and 80 to 86 give ELECTRIC. Codes 61 to 67 and above 86
        // give null. The symbols getLocoSymbol writes (6, 16 and 42) lie in the first three
        // ranges, so they read back to the same type.
        if (code <= 10) {
            return LocomotiveType.STEAM;
        } else if (code <= 25) {
            return LocomotiveType.DIESEL;
        } else if (code <= 60) {
            return LocomotiveType.ELECTRIC;
        } else if (code < 68) {
            return null;
        } else if (code <= 72) {
            return LocomotiveType.STEAM;
        } else if (code <= 79){
            return LocomotiveType.DIESEL;
        } else if (code <= 86) {
            return LocomotiveType.ELECTRIC;
        }
        return null;
    }

    public static int getLocoSymbol(LocomotiveType type) {
        // MISC and any other type have no symbol and give -1.
        switch (type) {
        case STEAM: return 6;
        case DIESEL: return 16;
        case ELECTRIC: return 42;
        }
        return -1;
    }

    public static String getLocoDescription(LocomotiveType type) {
        // Each string starts with the text parseLocoType reads back by the letter after
        // "LOCO_TYPE_". So the short "LOCO_TYPE_E" still gives ELECTRIC and the default MISC
        // string gives MISC.
        switch (type) {
        case STEAM: return "LOCO_TYPE_STEAM,IMAGE_TYPE_INT,0";
        case DIESEL: return "LOCO_TYPE_DIESEL,IMAGE_TYPE_INT,1";
        case ELECTRIC: return "LOCO_TYPE_E,IMAGE_TYPE_INT,2";
        default: return "LOCO_TYPE_MISC,IMAGE_TYPE_INT,3";
        }
    }

    public static int toDuration(int steps) {
        // Rounds up to the next value in a fixed list from 33 to 1000, and anything above 1000
        // becomes 2500. For example 120 gives 150, 1000 stays 1000, and zero or a negative number
        // gives 33.
        if (steps <= 33) return 33;
        if (steps <= 50) return 50;
        if (steps <= 75) return 75;
        if (steps <= 100) return 100;
        if (steps <= 150) return 150;
        if (steps <= 200) return 200;
        if (steps <= 250) return 250;
        if (steps <= 500) return 500;
        if (steps <= 750) return 750;
        if (steps <= 1000) return 1000;
        return 2500;
    }

    // ==================== Decoder and Image Types ====================

    public static DecoderType parseWagonDecoder(String protocol) {
        // Reads only the protocol family from the prefix, not the step count, so "MM14" and "MM28"
        // both give MOTOROLA. "SX32" must match exactly, and null, empty or unrecognised text
        // gives null.
        if (protocol == null || protocol.length() == 0) {
            return null;
        }
        if (protocol.startsWith("MM")) {
            return DecoderType.MOTOROLA;
        }
        if (protocol.startsWith("MFX")) {
            return DecoderType.MFX;
        }
        if (protocol.startsWith("DCC")) {
            return DecoderType.DCC;
        }
        if (protocol.equals("SX32")) {
            return DecoderType.BRAREVAN;
        }
        return null;
    }

    public static AddressInfo parseDecoder(String value) {
        // Reads protocol and step suffix together: "MM14" gives C90, "MMFKT" gives C90X, "DCC128"
        // gives LONG_126, and "MFX" needs no suffix. An unknown suffix such as "MM99", no suffix
        // after "MM" or "DCC", or null or empty input all leave the result null. formatDecoder
        // writes these strings back.
        AddressInfo result = null;
        if (value != null && value.length() != 0) {
            if (value.startsWith("MM")) {
                final String steps = value.substring(2);
                if (steps.equals("28")) {
                    result = MotorolaAddress.M28;
                } else if (steps.equals("27")) {
                    result = MotorolaAddress.M27;
                } else if (steps.equals("14")) {
                    result = MotorolaAddress.C90;
                } else if (steps.equals("FKT")) {
                    result = MotorolaAddress.C90X;
                }
            } else if (value.startsWith("MFX")) {
                result = MfxAddress.INSTANCE;
            } else if (value.startsWith("DCC")) {
                final String steps = value.substring(3);
                if (steps.equals("128")) {
                    result = DccAddress.LONG_126;
                } else if (steps.equals("28")) {
                    result = DccAddress.LONG_28;
                } else if (steps.equals("14")) {
                    result = DccAddress.SHORT_14;
                }
            } else if (value.equals("SX32")) {
                result = BrarevanAddress.PLAIN;
            } else if (value.equals("MULTI")) {
                result = MultiAddress.DEFAULT_MULTI;
            }
        }
        return result;
    }

    public static int getCarSymbol(CarType t) {
        return 64;
    }

    public static String getCarDescription(CarType t) {
        return "IMAGE_TYPE_INT,3";
    }

    /**
     * A bare 64 is what getVehicleKind reads as a wagon when the text has no "LOCO_TYPE_" prefix.
     */
    public static int getWagonSymbol(WagonType t) {
        return 64;
    }

    public static String getWagonDescription(WagonType t) {
        // An alternate image takes precedence over a secondary one. These codes are among the
        // wagon values recognised by getVehicleKind.
        return t.hasAlternateImage() ?
            "IMAGE_TYPE_INT,55" :
            (t.hasSecondaryImage() ?
             "IMAGE_TYPE_INT,61" :
             "IMAGE_TYPE_INT,54");
    }

    private static void addAspectNames(List<String> list, Address4 address) {
        // An unassigned address contributes nothing. A direction covering both sides adds two
        // names, so number 12 gives "12g" and "12r"; parseAddressExt merges such a pair back into
        // one entry.
        if (address.isUnassigned()) {
            return;
        }
        final int accnr = address.getNumber();
        final AccessoryState3 dir = address.getDirection();
        if (dir.isBoth()) {
            list.add(accnr + "g");
            list.add(accnr + "r");
        } else if (dir.isGreen()) {
            list.add(accnr + "g");
        } else if (dir.isRed()) {
            list.add(accnr + "r");
        }
    }

    // ==================== CV Operations ====================

    public static ImmutableList<Parameter> programParameters(
            ProtocolCapabilities caps, int cvNumber, CvValue value) {
        // Builds the request for a CV access that names no vehicle or board address. Reads always
        // use the DCC direct mode, while writes use "writemm" when the capabilities report
        // Motorola and "writedccdirect" otherwise. For a write, the cv parameter carries the CV
        // number followed by the new value. Any other operation gives an empty list.
        switch (value.getOperation()) {
        case READ_BYTE:
            return ImmutableList.of2(
                    Parameter.withString("mode", "readdccdirect"),
                    Parameter.withInt("cv", cvNumber));
        case WRITE_BYTE: {
            String mode = caps.isMotorola() ? "writemm" : "writedccdirect";
            return ImmutableList.of2(
                    Parameter.withString("mode", mode),
                    Parameter.withInts("cv", cvNumber, value.getValue()));
        }
        default:
        }
        return ImmutableList.empty();
    }

    public static ImmutableList<Parameter> locoPomParameters(
            int locoAddr, int cvNumber, CvValue value) {
        // Same scheme as programParameters, but always DCC and addressed to one locomotive: the
        // parameters are mode, addr and cv in that order, and writes append the value after the CV
        // number. Other operations give an empty list.
        switch (value.getOperation()) {
        case READ_BYTE:
            return ImmutableList.of3(
                    Parameter.withString("mode", "readdccpomloco"),
                    Parameter.withInt("addr", locoAddr),
                    Parameter.withInt("cv", cvNumber));
        case WRITE_BYTE: {
            return ImmutableList.of3(
                    Parameter.withString("mode", "writedccpomloco"),
                    Parameter.withInt("addr", locoAddr),
                    Parameter.withInts("cv", cvNumber, value.getValue()));
        }
        default:
            return ImmutableList.empty();
        }
    }

    public static ImmutableList<Parameter> accessoryPomParameters(
            int boardAddr, int cvNumber, CvValue value) {
        // Mirrors locoPomParameters, with the accessory modes and the board address in place of
        // the locomotive address.
        switch (value.getOperation()) {
        case READ_BYTE:
            return ImmutableList.of3(
                    Parameter.withString("mode", "readdccpomaccessory"),
                    Parameter.withInt("addr", boardAddr),
                    Parameter.withInt("cv", cvNumber));
        case WRITE_BYTE: {
            return ImmutableList.of3(
                    Parameter.withString("mode", "writedccpomaccessory"),
                    Parameter.withInt("addr", boardAddr),
                    Parameter.withInts("cv", cvNumber, value.getValue()));
        }
        default:
            return ImmutableList.empty();
        }
    }

    // ==================== Utility methods ====================

    public static RollingStockType getVehicleKind(String locoTypeStr, boolean isCar) {
        // With the "LOCO_TYPE_" prefix, the number after the last ", " decides: 54, 55, 60 and 61
        // are wagons, 3 is a car only when isCar is set, and any other number is a locomotive.
        // Without a ", " the result is a locomotive. Without the prefix the whole text is read as
        // a number and only 64 gives a wagon. For example "LOCO_TYPE_X, IMAGE, 3" gives CAR when
        // isCar is true and LOCOMOTIVE otherwise.
        if (locoTypeStr.startsWith("LOCO_TYPE_")) {
            int idx = locoTypeStr.lastIndexOf(", ");
            if (idx >= 0) {
                final int value = ParseUtil.parseInt(locoTypeStr.substring(idx + 2), 0);
                return value == 54 || value == 55 || value == 60 || value == 61 ?
                    RollingStockType.WAGON :
                    (!isCar || value != 3 ? RollingStockType.LOCOMOTIVE : RollingStockType.CAR);
            } else {
                return RollingStockType.LOCOMOTIVE;
            }
        } else {
            return ParseUtil.parseInt(locoTypeStr, 0) == 64 ? RollingStockType.WAGON :
                RollingStockType.LOCOMOTIVE;
        }
    }

    public static IndexedPairs parseProperties(String value) {
        // Parses a line of the form "<number> name[value] name["value"] ..." into the number and a
        // list of name/value pairs; text with no space yields only the number and an empty list.
        // The variable b marks where the current name or value starts, parsedName is non-null
        // while inside brackets, and quote records that the value opened with '"'. For example "5
        // a[1] b["x""y"] flag" gives 5 with a=1, b=x"y and flag with an empty value.
        int a = value.indexOf(' ');
        if (a < 0) {
            return IndexedPairs.of(ParseUtil.parseInt(value, 0), ImmutableList.empty());
        } else {
            final int length = value.length();
            int number = ParseUtil.parseInt(value.substring(0, a), 0);
            ++a;
            int b = a;
            String parsedName = null;
            StringBuilder sb = null;
            ImmutableList list = ImmutableList.empty();
            boolean quote = false;
            for (int i = a; i < length; ++i) {
                char ch = value.charAt(i);
                if (parsedName == null) {
                    // While reading a name, each space restarts it, so the name is the run of
                    // characters just before '['.
                    if (ch == ' ') {
                        b = i + 1;
                    } else if (ch == '[') {
                        parsedName = value.substring(b, i);
                        b = i + 1;
                        if (b < length && value.charAt(b) == '"') {
                            // skip the opening quote
                            i = b;
                            // With i on the quote, the loop's ++i continues at the first value
                            // character, which b now points at.
                            ++b;
                            quote = true;
                        } else {
                            quote = false;
                        }
                    }
                } else if (quote) {
                    // Inside a quoted value only '"' matters. It must be followed by ']' to end
                    // the value or by another '"' for a literal quote. Any other following
                    // character keeps the quote as part of the value, since b is not moved.
                    if (ch == '"') {
                        final int next = i + 1;
                        // A quote as the very last character has nothing after it to close the
                        // bracket, so the whole line is rejected.
                        if (next >= length) {
                            logger.warning("Unterminated property line : " + value);
                            return null;
                        }
                        ch = value.charAt(next);
                        if (ch == ']') {
                            String val = value.substring(b, i);
                            if (sb != null) {
                                val = sb.append(val).toString();
                                sb = null;
                            }
                            list = list.append(new Pair(parsedName, val));
                            parsedName = null;
                            b = next + 1;
                        } else if (ch == '"') {
                            // remove duplicate quotes
                            if (sb == null) {
                                sb = new StringBuilder();
                            }
                            // The copied text runs up to and including the first of the two
                            // quotes, and b skips the second, so a doubled quote becomes a single
                            // '"' in the value.
                            sb.append(value.substring(b, next));
                            b = next + 1;
                        } else {
                            continue;
                        }
                        // Skips the character after the quote, which was already handled as ']' or
                        // as the second quote.
                        i = next;
                    }
                } else if (ch == ']') {
                    // An unquoted value ends at the first ']', so it cannot itself contain ']'.
                    list = list.append(new Pair(parsedName, value.substring(b, i)));
                    parsedName = null;
                    b = i + 1;
                }
            }
            // A value still open when the text ends leaves parsedName set, so that pair is not
            // added.
            if (parsedName == null && b < length) {
                // property has no value
                list = list.append(new Pair(value.substring(b), ""));
            }
            return IndexedPairs.of(number, list);
        }
    }

    public static String getAccessoryName(IndexedPairs pairs, final int idx) {
        // Reads the values of the three pairs starting at idx and skips empty ones. An underscore
        // goes before part i when part i-1 is shorter than 6, which means splitName cut it at an
        // underscore. For example, "MAIN", "SIGNAL", "1" gives "MAIN_SIGNAL1".
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 3; ++i) {
            // Reads exactly the three pairs at idx, idx + 1 and idx + 2, the layout that splitName
            // produces.
            final String val = pairs.pairAt(idx + i).getValue();
            if (val.length() > 0) {
                if (i > 0 && pairs.pairAt(idx + i - 1).getValue().length() < 6) {
                    sb.append('_');
                }
                sb.append(val);
            }
        }
        return sb.toString();
    }

    public static String[] splitName(String name) {
        // Splits an accessory name into three parts of at most 6 characters for getAccessoryName
        // to join again. A part ends at the last '_' within its first 6 characters, dropping the
        // '_', when what remains still fits the parts left; otherwise it is cut at 6 characters.
        // Parts left over are empty, and text beyond the third part is logged and dropped. For
        // "MAIN_SIGNAL1", the '_' at index 4 leaves 7 characters, within 12, so the parts are
        // "MAIN", then "SIGNAL" cut at 6, then "1".
        final String[] result = new String[3];
        for (int i = 0; i < 3; ++i) {
            final int length = name.length();
            if (length <= 6) {
                result[i] = name;
                name = "";
                continue;
            } else if (i + 1 == 3) {
                result[i] = name.substring(0, 6);
                name = name.substring(6);
                continue;
            } else {
                // lastIndexOf with 5 finds an '_' at index 5 or earlier, so the part before it has
                // at most 5 characters; getAccessoryName's length test below 6 relies on this. An
                // '_' at index 0 is not used, since k must be positive.
                final int k = name.lastIndexOf('_', 5);
                if (k > 0 && length - (k + 1) <= ((2 - i) * 6)) {
                    result[i] = name.substring(0, k);
                    name = name.substring(k + 1);
                    continue;
                } else {
                    result[i] = name.substring(0, 6);
                    name = name.substring(6);
                    continue;
                }
            }
        }
        if (name.length() > 0) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Name of accessory too long, last part '" +
                        name + "' could not be added");
            }
        }
        return result;
    }

    public static String formatDecoder(final AddressInfo that) {
        // Reverses parseDecoder, deciding first by protocol family and then by comparing the
        // object by reference against the shared constants. In the Motorola family, M28 and M27
        // keep their steps, C90 and the plain DecoderType.MOTOROLA write "MM14", and any other
        // value writes "MMFKT". In the DCC family, LONG_126 writes "DCC128", SHORT_14 writes
        // "DCC14", and everything else, LONG_28 included, writes "DCC28". A protocol outside these
        // five cases gives null.
        String result;
        switch (that.protocol()) {
            case MOTOROLA:
                if (that == MotorolaAddress.M28) {
                    result = "MM28";
                } else if (that == MotorolaAddress.M27) {
                    result = "MM27";
                } else if (that == MotorolaAddress.C90 ||
                        that == DecoderType.MOTOROLA) {
                    result = "MM14";
                } else {
                    result = "MMFKT";
                }
                break;
            case MFX:
                result = "MFX";
                break;
            case DCC:
                if (that == DccAddress.LONG_126) {
                    result = "DCC128";
                } else if (that == DccAddress.SHORT_14) {
                    result = "DCC14";
                } else {
                    result = "DCC28";
                }
                break;
            case BRAREVAN:
                result = "SX32";
                break;
            case MULTI:
                result = "MULTI";
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

    public static String[] splitValues(String str) {
        // Splits on commas. A space inside an item moves its start past the space, so only the
        // text after the last space survives: "1, 2,3" gives "1", "2", "3" and "a b,c" gives "b",
        // "c". A trailing comma yields a final empty item, since the array is sized by
        // countCsvItems.
        final String[] result = new String[countCsvItems(str)];
        final int n = str.length();
        int idx = 0;
        int k = 0;
        for (int i = 0; i < n; ++i) {
            final char ch = str.charAt(i);
            if (ch == ',') {
                result[idx] = str.substring(k, i);
                k = i + 1;
                ++idx;
            } else if (ch == ' ') {
                k = i + 1;
            }
        }
        result[idx] = str.substring(k);
        return result;
    }

    public static int[] parseInts(String str) {
        try {
            // Same splitting as splitValues. Any item that is not a number, including an empty string
            // or a trailing comma, makes the whole result null.
            final int[] result = new int[countCsvItems(str)];
            final int n = str.length();
            int idx = 0;
            int k = 0;
            for (int i = 0; i < n; ++i) {
                final char ch = str.charAt(i);
                if (ch == ',') {
                    result[idx] = Integer.parseInt(str.substring(k, i));
                    k = i + 1;
                    ++idx;
                } else if (ch == ' ') {
                    k = i + 1;
                }
            }
            // The last item runs from the final comma or space to the end, so "3, 4" gives [3, 4].
            result[idx] = Integer.parseInt(str.substring(k));
            return result;
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    public static CommandResult parseEndMessage(String last) {
        // Accepts only lines framed as "<END code (text)>"; anything else gives null without a log
        // entry. For "<END 0 (OK)>" the " (" is found at 6, the code is "0", and the text is "OK",
        // taken from after " (" up to the closing ")>". A missing code, with " (" directly after
        // "<END ", or a code that reads as negative is logged and gives null.
        if (last.startsWith("<END ") && last.endsWith(")>")) {
            final int p = last.indexOf(" (", 5);
            if (p > 5) {
                final int code = ParseUtil.parseInt(last.substring(5, p), -1);
                if (code >= 0) {
                    return CommandResult.of(code, last.substring(p + 2, last.length() - 2));
                } else {
                    logger.warning("Cannot parse number in end message");
                }
            } else {
                logger.warning("Cannot parse end message");
            }
        }
        return null;
    }

    public static final Block createAccessory(
            int type, String address, SignalFactory creator) {
        // Turns a station type code into a new model object through the factory. getObjectKind
        // picks the kind, the matching decoder picks the subtype, and each object starts with an
        // empty name and an initial state. Turnouts start STRAIGHT, signals and relays start in
        // the first state of their type with a fallback when the list is empty, decouplers use
        // PULSE, and lights start OFF. A code of unknown kind gives null.
        Block accessory;
        final DeviceType kind = getObjectKind(type);
        switch (kind) {
        case TURNOUT: {
            final SectionOptions trnType = getTurnoutType(type);
            accessory = creator.addSection(address, "", SectionSpec.STRAIGHT, trnType);
            break;
        }
        case SIGNAL: {
            final SignalType handler = getSignalType(type);
            final List<RouteSegment> statii = handler.getAspects();
            accessory = creator.addSwitch(address, "",
                    statii.isEmpty() ? handler.getDefaultAspect() : statii.get(0), handler);
            break;
        }
        case DECOUPLER: {
            final ImpulseType handler = ImpulseType.PULSE;
            accessory = creator.addPoint(address, "", handler);
            break;
        }
        case RELAY: {
            final RelayType handler = getRelayType(type);
            final List<AccessoryState> statii = handler.getStates();
            final AccessoryState state = statii.isEmpty() ? AccessoryState.NONE : statii.get(0);
            accessory = creator.addRelay(address, "", state, handler);
            break;
        }
        case LIGHT: {
            final LightType handler = LightType.ON_OFF;
            accessory = creator.addSignal(address, "", LightState.OFF, handler);
            break;
        }
        case CROSSING: {
            final CrossingType handler = CrossingType.RAILROAD;
            final List<CrossingState> statii = handler.getStates();
            final CrossingState state = statii.isEmpty() ? CrossingState.NONE : statii.get(0);
            accessory = creator.addBlock(address, "", state, handler);
            break;
        }
        default:
            accessory = null;
            break;
        }
        return accessory;
    }

    public static <T extends RouteView> T findVehicle(
            final ElementCollection<T> holder, final Accessory cmd, String name) {
        // An empty collection gives null before any name is examined.
        if (holder.size() == 0) {
            return null;
        }
        // A 16-character name ending in '~' is the truncated form made by toMappingName. Compare it
        // as a prefix only against longer names on the same accessory, so a name that is really 16
        // characters is still found by the exact lookup below.
        if (name.length() == 15 + 1 && name.charAt(name.length() - 1) == '~') {
            final String prefix = name.substring(0, name.length() - 1);
            // find object whose name starts with given prefix 
            for (final T obj : holder.getSnapshot()) {
                final String s2 = obj.getName();
                // Only an object on the same interface, compared by reference, whose full name is
                // longer than 16 characters can match; the first one in snapshot order wins.
                if (s2.length() > 15 + 1 && obj.getInterface() == cmd &&
                        s2.startsWith(prefix)) {
                    return obj;
                }
            }
        }
        // Falls back to the exact lookup, also when a truncated name found no prefix match.
        return holder.findByName(name);
    }

    public static Address parseAddressExt(String str) {
        // Reads a list such as "12g, 12r, 13g", split on commas and spaces. Each token is a number
        // followed by a direction letter: 'r' or 'R' gives RED and any other final character gives
        // GREEN. A token of one character or less ends the scan with a severe log entry, keeping
        // the addresses read so far.
        final StringTokenizer st = new StringTokenizer(str, ", ");
        final ListDeque<Address4> addresses =
                Builders.createBuilderWithCapacity(4);
        String tk;
        while (st.hasMoreTokens()) {
            tk = st.nextToken();
            final int len = tk.length();
            if (len <= 1) {
                logger.severe("Illegal address token: " + tk);
                break;
            }
            final char cx = Character.toLowerCase(tk.charAt(len - 1));
            final AccessoryState3 dir = cx == 'r' ? AccessoryState3.RED : AccessoryState3.GREEN;
            addresses.add(Address4.of(ParseUtil.parseInt(tk.substring(0, len - 1), 0), dir));
        }
        // No tokens give null and one token gives a single address; otherwise the list is built
        // back to front with cons.
        final int n = addresses.size();
        if (n == 0) {
            return null;
        } else if (n == 1) {
            return Address.single(addresses.get(0));
        }
        Address address = null;
        int i;
        for (i = n - 1; i > 0;) {
            final Address4 addrB = addresses.get(i);
            final Address4 addrA = addresses.get(i - 1);
            // Neighbours with the same number become one entry for both directions. For "12g, 12r,
            // 13g": i = 2 compares 12r with 13g and conses 13g. Then i = 1 merges 12g and 12r into
            // 12 both and i becomes -1, giving 12 both followed by 13g.
            if (addrA.getNumber() == addrB.getNumber()) {
                final Address4 addr = Address4.ofBoth(addrA.getNumber());
                addresses.set(i - 1, addr);
                addresses.remove(i);
                address = Address.cons(addr, address);
                i -= 2;
            } else {
                address = Address.cons(addrB, address);
                --i;
            }
        }
        // i ends at -1 after a merge at the front, and at 0 when entry 0 was left over. For
        // example, with "5g, 6r", 6r is consed and i stops at 0.
        if (i == 0) {
            // the first address was not merged with its neighbour
            address = Address.cons(addresses.get(0), address);
        }
        return address;
    }

    public static ListDeque<String> formatAddressExt(Address address) {
        final ListDeque<String> result = Builders.createBuilderWithCapacity(4);
        // Walks the address list from head to tail, so names come out in list order, each entry
        // adding zero, one or two names; a null address gives an empty list.
        for (; address != null; address = address.getTail()) {
            addAspectNames(result, address.getHead());
        }
        return result;
    }

    public static int toTargetStateValue(Block sect, ObjectType state) {
        // Only decouplers have a target value: ACTIVE is 1 and any other state 0. Every other kind
        // gives -1.
        final DeviceType kind = sect.getType();
        switch (kind) {
        case DECOUPLER:
            return DecouplerState.ACTIVE == state ? 1 : 0;
        }
        return -1;
    }

    public static String formatSwitch(
            Address4 addr, SelectableProtocol type, Boolean value) {
        // Builds a switch token from an optional prefix, the accessory number, a direction letter
        // and an optional sign; for example DCC with 12 red and true gives "DCC12r+". The 7 is
        // only an initial capacity, and longer tokens grow the buffer.
        StringBuilder tempBuf = new StringBuilder(7);
        // The prefix is "MOT" here, although formatAccessoryProtocol uses "MM"; parseAccessoryProtocol accepts
        // both. Other protocols get no prefix.
        if (type.isDcc()) {
            tempBuf.append("DCC");
        } else if (type.isMotorola()) {
            tempBuf.append("MOT");
        }
        tempBuf.append(addr.getNumber());
        final AccessoryState3 state = addr.getDirection();
        // A direction that is neither green nor red adds no letter.
        if (state.isGreen()) {
            tempBuf.append('g');
        } else if (state.isRed()) {
            tempBuf.append('r');
        }
        // A null value leaves the sign off, as in "MOT5g".
        if (value != null) {
            tempBuf.append(value.booleanValue() ? '+' : '-');
        }
        return tempBuf.toString();
    }

}
