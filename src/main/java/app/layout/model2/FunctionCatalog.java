/*
 * Builds a fixed catalog of vehicle functions for each rolling-stock type when the class loads,
 * and answers name lookups and pin-table queries from those catalogs. The first static block
 * defines one long list of light, sound and miscellaneous functions and registers it for both
 * LOCOMOTIVE and WAGON. The second block defines a shorter list for CAR and builds the default pin
 * table from it. Each entry gets its display name from the message key "function." followed by its
 * key. Named entries get number 2000 and all others get 0. Lookups use a per-catalog hash map
 * keyed by each entry's getName().
 */
package app.layout.model2;

import app.collect.immutable.Builders;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.MapFactory;
import app.collect.immutable.Messages;

import java.util.List;
import java.util.Map;

public final class FunctionCatalog {

    /**
     * Filled only by register, which is called only from the two static blocks, so the map is
     * complete once class initialization ends. Its initializer sits above both blocks, so it
     * already exists when they run.
     */
    private static final Map<RollingStockType, FunctionCatalog> catalogs = MapFactory.newHashMap();

    /**
     * Set at the end of the first static block; getLocomotiveCatalog returns it without a map
     * lookup.
     */
    private static final FunctionCatalog locomotiveCatalog;

    /**
     * Built from the CAR catalog in the second static block. Array positions 4 to 6 are null, and
     * the other positions hold main, brake and turn lights and direct.
     */
    private static final NamedPinTable defaultFunctions;

    /**
     * Maps each name to its entry. If two entries shared a name, Map.put would keep the later one,
     * while the ordered list would keep both.
     */
    private final Map<String, Platform2> functionsByName;

    private final RollingStockType type;

    /**
     * Keeps the registration order, so Platform2.NONE always comes first.
     */
    private final ImmutableList<Platform2> functions;

    static {
        // Runs before the second block because static initializers run in textual order. Both
        // blocks depend on catalogs being set by then.
        List<Platform2> functions = Builders.createBuilderWithCapacity(32);
        functions.add(Platform2.NONE);
        // Scoped entries carry a SideSelection, and entries made with defineFunction get
        // SideSelection.NONE.
        functions.add(defineScopedFunction("light.1", "Light1", false, SideSelection.ALL));
        functions.add(defineScopedFunction("light.2", "Light2", false, SideSelection.ALL));
        functions.add(defineScopedFunction("light.3", "Light3", false, SideSelection.ALL));
        functions.add(defineScopedFunction("light.4", "Light4", false, SideSelection.ALL));
        functions.add(defineScopedFunction("light.5", "Light5", false, SideSelection.ALL));
        functions.add(defineScopedFunction("light.main", "MainLight", false, SideSelection.BOTH));
        functions.add(defineScopedFunction("light.main.front", "MainLightFront", false, SideSelection.FRONT));
        functions.add(defineScopedFunction("light.main.rear", "MainLightRear", false, SideSelection.REAR));
        functions.add(defineScopedFunction("light.main.off", "MainLightInsideOff", false, SideSelection.BOTH_INSIDE));
        functions.add(defineScopedFunction("light.main.off.front", "MainLightFrontOff", false, SideSelection.FRONT));
        functions.add(defineScopedFunction("light.main.off.rear", "MainLightRearOff", false, SideSelection.REAR));
        functions.add(defineScopedFunction("light.head", "HeadLight", false, SideSelection.HEAD));
        functions.add(defineScopedFunction("light.head.front", "HeadLightFront", false, SideSelection.FRONT));
        functions.add(defineScopedFunction("light.head.rear", "HeadLightRear", false, SideSelection.REAR));
        functions.add(defineScopedFunction("light.tail", "TailLight", false, SideSelection.TAIL));
        functions.add(defineScopedFunction("light.tail.front", "TailLightFront", false, SideSelection.FRONT));
        functions.add(defineScopedFunction("light.tail.rear", "TailLightRear", false, SideSelection.REAR));
        functions.add(defineScopedFunction("light.tail.single", "TailLightSingle", false, SideSelection.TAIL));
        functions.add(defineScopedFunction("light.tail.single.front", "TailLightSingleFront", false, SideSelection.FRONT));
        functions.add(defineScopedFunction("light.tail.single.rear", "TailLightSingleRear", false, SideSelection.REAR));
        functions.add(defineScopedFunction("light.shunt", "ShuntLight", false, SideSelection.BOTH));
        functions.add(defineScopedFunction("light.distress", "DistressLight", false, SideSelection.BOTH));
        functions.add(defineScopedFunction("light.cabin", "CabinLight", false, SideSelection.BOTH));
        functions.add(defineScopedFunction("light.cabin.front", "CabinLightFront", false, SideSelection.FRONT));
        functions.add(defineScopedFunction("light.cabin.rear", "CabinLightRear", false, SideSelection.REAR));
        functions.add(defineScopedFunction("light.number", "NumberLight", false, SideSelection.ALL));
        functions.add(defineScopedFunction("light.destination", "DestinationLight", false, SideSelection.ALL));
        functions.add(defineScopedFunction("light.interior", "InteriorLight", false, SideSelection.ALL));
        functions.add(defineScopedFunction("light.platform", "PlatformLight", false, SideSelection.ALL));
        functions.add(defineScopedFunction("light.engine", "EngineLight", false, SideSelection.ALL));
        functions.add(defineScopedFunction("light.firebox", "FireBox", false, SideSelection.ALL));
        functions.add(defineScopedFunction("light.driving.wheel", "DrivingWheelLight", false, SideSelection.ALL));
        // The general flashing light covers BOTH sides here, but ALL in the CAR list.
        functions.add(defineScopedFunction("light.flashing", "FlashLight", false, SideSelection.BOTH));
        functions.add(defineScopedFunction("light.flashing.front", "FlashLightFront", false, SideSelection.FRONT));
        functions.add(defineScopedFunction("light.flashing.rear", "FlashLightRear", false, SideSelection.REAR));
        functions.add(defineScopedFunction("light.flashing.yellow", "FlashLightYellow", false, SideSelection.BOTH));
        functions.add(defineScopedFunction("light.flashing.red", "FlashLightRed", false, SideSelection.BOTH));
        functions.add(defineScopedFunction("light.flashing.blue", "FlashLightBlue", false, SideSelection.BOTH));
        // Sounds
        functions.add(defineFunction("sound.1", "Sound1", false));
        functions.add(defineFunction("sound.2", "Sound2", false));
        functions.add(defineFunction("sound.3", "Sound3", false));
        functions.add(defineFunction("sound.4", "Sound4", false));
        functions.add(defineFunction("sound.5", "Sound5", false));
        // From here on many sounds pass named as true, so they get number 2000 from
        // defineScopedFunction.
        functions.add(defineFunction("sound.bell", "Bell", true));
        functions.add(defineFunction("sound.whistle", "Whistle", true));
        functions.add(defineFunction("sound.whistle.short", "WhistleShort", true));
        functions.add(defineFunction("sound.whistle.long", "WhistleLong", true));
        functions.add(defineFunction("sound.steam.whistle", "SteamWhistle", true));
        functions.add(defineFunction("sound.steam.blow", "SteamBlowSound", true));
        functions.add(defineFunction("sound.horn", "Horn", true));
        functions.add(defineFunction("sound.horn.1", "Horn1", true));
        functions.add(defineFunction("sound.horn.2", "Horn2", true));
        functions.add(defineFunction("sound.horn.3", "Horn3", true));
        // This is the only sound in this group with a side scope, and normalizeName maps the short
        // name "sound" to it.
        functions.add(defineScopedFunction("sound.engine", "EngineSound", false, SideSelection.ALL));
        functions.add(defineFunction("sound.fan", "Fan", false));
        functions.add(defineFunction("sound.air", "AirSound", false));
        functions.add(defineFunction("sound.pump", "Pump", false));
        functions.add(defineFunction("sound.brake", "BrakeSound", false));
        functions.add(defineFunction("sound.generator", "GeneratorSound", false));
        functions.add(defineFunction("sound.relay.steps", "RelayStepsSound", false));
        functions.add(defineFunction("sound.cylinder", "CylinderSound", false));
        functions.add(defineFunction("sound.coupler", "CouplerSound", true));
        functions.add(defineFunction("sound.buffer", "BufferSound", true));
        functions.add(defineFunction("sound.coal", "CoalSound", true));
        functions.add(defineFunction("sound.sand", "SandSound", true));
        functions.add(defineFunction("sound.grate.shake", "GrateSound", true));
        functions.add(defineFunction("sound.door", "DoorSound", true));
        functions.add(defineFunction("sound.door.open", "DoorOpenSound", true));
        functions.add(defineFunction("sound.door.close", "DoorCloseSound", true));
        functions.add(defineFunction("sound.door.cabin", "DoorCabinSound", true));
        functions.add(defineFunction("sound.announce", "Announce", true));
        functions.add(defineFunction("sound.announce.train", "AnnounceTrain", true));
        functions.add(defineFunction("sound.announce.station", "AnnounceStation", true));
        functions.add(defineFunction("sound.announce.station.1", "AnnounceStation1", true));
        functions.add(defineFunction("sound.announce.station.2", "AnnounceStation2", true));
        functions.add(defineFunction("sound.announce.station.3", "AnnounceStation3", true));
        functions.add(defineFunction("sound.music", "Music", false));
        functions.add(defineFunction("sound.radio", "RadioSound", true));
        functions.add(defineFunction("sound.radio.1", "RadioSound1", true));
        functions.add(defineFunction("sound.radio.2", "RadioSound2", true));
        functions.add(defineFunction("sound.radio.3", "RadioSound3", true));
        functions.add(defineFunction("sound.curve", "CurveSound", true));
        functions.add(defineFunction("sound.track", "TrackSound", true));
        // In this list SoundOff is not named. The CAR list defines it with named set to true.
        functions.add(defineScopedFunction("sound.off", "SoundOff", false, SideSelection.ALL));
        // Miscellaneous
        functions.add(defineScopedFunction("direct", "Direct", false, SideSelection.ALL));
        functions.add(defineScopedFunction("smoke", "Smoke", false, SideSelection.ALL));
        functions.add(defineFunction("slow", "Slow", false));
        // The plain door uses PLATFORM scope, while its left and right variants use LEFT and
        // RIGHT.
        functions.add(defineScopedFunction("door", "Door", false, SideSelection.PLATFORM));
        functions.add(defineScopedFunction("door.left", "DoorLeft", false, SideSelection.LEFT));
        functions.add(defineScopedFunction("door.right", "DoorRight", false, SideSelection.RIGHT));
        functions.add(defineFunction("decouple", "Decouple", false));
        functions.add(defineFunction("decouple.front", "DecoupleFront", false));
        functions.add(defineFunction("decouple.rear", "DecoupleRear", false));
        // All three pantograph entries share ALL scope, unlike the front and rear light variants,
        // which narrow to FRONT and REAR.
        functions.add(defineScopedFunction("pantograph", "Pantograph", false, SideSelection.ALL));
        functions.add(defineScopedFunction("pantograph.front", "PantographFront", false, SideSelection.ALL));
        functions.add(defineScopedFunction("pantograph.rear", "PantographRear", false, SideSelection.ALL));
        // The same list is passed to both catalogs, and each constructor builds its own name map
        // from it.
        register(RollingStockType.LOCOMOTIVE, functions);
        register(RollingStockType.WAGON, functions);
        // This must follow the register calls, because forType reads the map and would return null
        // before them.
        locomotiveCatalog = forType(RollingStockType.LOCOMOTIVE);
    }

    static {
        // By the time this block runs, catalogs already holds LOCOMOTIVE and WAGON, and CAR is
        // added here.
        List<Platform2> functions = Builders.createBuilderWithCapacity(32);
        functions.add(Platform2.NONE);
        functions.add(defineFunction("light.1", "Light1", false));
        functions.add(defineFunction("light.2", "Light2", false));
        functions.add(defineFunction("light.3", "Light3", false));
        functions.add(defineFunction("light.4", "Light4", false));
        functions.add(defineFunction("light.5", "Light5", false));
        functions.add(defineScopedFunction("light.main", "MainLight", false, SideSelection.BOTH));
        // Turn lights appear only in the CAR list and have no side scope.
        functions.add(defineFunction("light.turn.left", "TurnLightLeft", false));
        functions.add(defineFunction("light.turn.right", "TurnLightRight", false));
        functions.add(defineScopedFunction("light.head", "HeadLight", false, SideSelection.HEAD));
        // The brake light reuses TAIL scope, which the locomotive list gives to tail lights.
        functions.add(defineScopedFunction("light.brake", "BrakeLight", false, SideSelection.TAIL));
        functions.add(defineScopedFunction("light.interior", "InteriorLight", false, SideSelection.ALL));
        functions.add(defineScopedFunction("light.flashing", "FlashLight", false, SideSelection.ALL));
        functions.add(defineScopedFunction("light.flashing.front", "FlashLightFront", false, SideSelection.FRONT));
        functions.add(defineScopedFunction("light.flashing.rear", "FlashLightRear", false, SideSelection.REAR));
        functions.add(defineScopedFunction("light.flashing.yellow", "FlashLightYellow", false, SideSelection.ALL));
        functions.add(defineScopedFunction("light.flashing.red", "FlashLightRed", false, SideSelection.ALL));
        functions.add(defineScopedFunction("light.flashing.blue", "FlashLightBlue", false, SideSelection.ALL));
        functions.add(defineFunction("sound.1", "Sound1", false));
        functions.add(defineFunction("sound.2", "Sound2", false));
        functions.add(defineFunction("sound.3", "Sound3", false));
        functions.add(defineFunction("sound.4", "Sound4", false));
        functions.add(defineFunction("sound.5", "Sound5", false));
        functions.add(defineScopedFunction("sound.engine", "EngineSound", false, SideSelection.ALL));
        functions.add(defineFunction("sound.brake", "BrakeSound", false));
        functions.add(defineFunction("sound.door", "DoorSound", true));
        functions.add(defineFunction("sound.door.open", "DoorOpenSound", true));
        functions.add(defineFunction("sound.door.close", "DoorCloseSound", true));
        functions.add(defineFunction("sound.music", "Music", false));
        // Here SoundOff is named, so it gets number 2000, unlike in the locomotive list.
        functions.add(defineScopedFunction("sound.off", "SoundOff", true, SideSelection.ALL));
        // In this list direct has no scope, while the locomotive list scopes it to ALL.
        functions.add(defineFunction("direct", "Direct", false));
        register(RollingStockType.CAR, functions);
        FunctionCatalog catalog = forType(RollingStockType.CAR);
        // This must follow register(CAR). find returns null for a name that is not in the catalog,
        // so a key missing from the list above would leave another null slot.
        defaultFunctions = NamedPinTable.of(new Platform2[] {
                catalog.find("light.main"),
                catalog.find("light.brake"),
                catalog.find("light.turn.left"),
                catalog.find("light.turn.right"),
                null, null, null,
                catalog.find("direct")});
    }

    /**
     * Indexes the list by name into a fresh map, then stores the list through
     * ImmutableList.copyOf. A null element would throw when getName is called.
     */
    protected FunctionCatalog(RollingStockType type, List<Platform2> functions) {
        this.type = type;
        this.functionsByName = MapFactory.newHashMap();
        for(Platform2 function: functions) {
            this.functionsByName.put(function.getName(), function);
        }
        this.functions = ImmutableList.copyOf(functions);
    }

    /**
     * A second call for the same type replaces the catalog already stored for it.
     */
    private static void register(RollingStockType type, List<Platform2> functions) {
        catalogs.put(type, new FunctionCatalog(type, functions));
    }

    /**
     * Normalizes function names, mapping the short names "light" and "sound" to full names.
     * 
     * @param name Input name
     * @return Normalized name, empty for null
     */

    public static String normalizeName(String name) {
        if(name == null) {
            return "";
        } else if(name.equals("light")) {
            return "light.main";
        } else if(name.equals("sound")) {
            return "sound.engine";
        } else {
            // Any other name, an empty one included, passes through unchanged, and nothing checks
            // that a catalog contains it.
            return name;
        }
    }

    /**
     * Shorthand for an entry with no side scope, SideSelection.NONE.
     */
    private static Platform2 defineFunction(String number, String shortName, boolean named) {
        return defineScopedFunction(number, shortName, named, SideSelection.NONE);
    }

    private static Platform2 defineScopedFunction(String nameKey, String shortName, boolean named, SideSelection sides) {
        // The named flag sets the number: true gives 2000 and false gives 0. This is the only
        // caller of newFunction, so catalog entries are never momentary.
        return newFunction(nameKey, shortName, named, false, (named ? 2000 : 0), sides);
    }

    private static Platform2 newFunction(String nameKey, String shortName, boolean named, boolean momentary, int number, SideSelection sides) {
        // For example, the key "light.main" is translated from "function.light.main".
        String fullName = Messages.translate("function." + nameKey);
        return new Platform2(nameKey, fullName, named, momentary, number, sides, shortName);
    }

    /**
     * Gives the same result as forType(RollingStockType.LOCOMOTIVE), captured once at class load.
     */
    public static FunctionCatalog getLocomotiveCatalog() {
        return locomotiveCatalog;
    }

    /**
     * Returns null for a type with no registered catalog. Only LOCOMOTIVE, WAGON and CAR are
     * registered here.
     */
    public static FunctionCatalog forType(RollingStockType type) {
        return catalogs.get(type);
    }

    public static boolean isDirectOn(RouteView view) {
        return isFunctionOn(view, "direct");
    }

    /**
     * Finds the name's slot in the view's pin table and reads the function flag at that index. A
     * name that is not in the table gives -1 and so returns false rather than failing. The name is
     * not normalized here, so "light" is looked up literally.
     */
    public static boolean isFunctionOn(RouteView view, String name) {
        int function = view.getPinTable().indexOfKey(name);
        if(function < 0) {
            return false;
        } else {
            return view.getFunctions().get(function);
        }
    }

    /**
     * A null name gives null and an unknown name falls back to NONE. The entry is then passed
     * through withDescription when a description is given, or through withPrimary otherwise, and
     * both receive the correct flag.
     */
    public Platform2 resolve(String name, String description, boolean correct) {
        if(name == null) {
            return null;
        }
        Platform2 function = find(name);
        if(function == null) {
            function = Platform2.NONE;
        }
        return (description == null ? function.withPrimary(correct) : function.withDescription(description, correct));
    }

    /**
     * Returns null when no entry has this name; findOrNone substitutes NONE instead.
     */
    public final Platform2 find(String name) {
        return functionsByName.get(name);
    }

    public Platform2 findOrNone(String name) {
        // Tests for null first, so a null name goes straight to NONE without touching the map.
        Platform2 function = (name != null ? functionsByName.get(name) : null);
        return (function != null ? function : Platform2.NONE);
    }

}
