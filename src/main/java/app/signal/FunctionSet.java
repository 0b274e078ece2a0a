/*
 * Immutable, ordered set of timed function actions that turns them into on and off command lists.
 * Empty sets share the EMPTY instance. The predefined lights set is built from catalog names when
 * the class loads. Equality compares contents and requires exactly this class.
 */
package app.signal;

import app.layout.model2.ActionItemList;
import app.layout.model2.FunctionCatalog;
import app.layout.model2.FunctionState;
import app.layout.model2.Platform2;
import app.layout.model2.TrackStep;
import app.layout.model2.TrainFunction;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ListDeque;

import java.util.Iterator;
import java.util.function.Consumer;

public final class FunctionSet implements Iterable<TimedFunctionAction> {

   private static final ImmutableList<TimedFunctionAction> emptyList = ImmutableList.empty();


   /**
    * Declared before lights, so it is already set if fromNames returns it during static
    * initialization.
    */
   public static final FunctionSet EMPTY =
           new FunctionSet(emptyList);

   public static final FunctionSet lights = fromNames("light.main.front", "light.main.rear",
                   "light.main.off", "light.interior", "light.number", "light.destination");

   private final ImmutableList<TimedFunctionAction> functions;


   private FunctionSet(ImmutableList<TimedFunctionAction> init) {
      functions = init;
   }


   public int size() {
      return functions.size();
   }

   public boolean isEmpty() {
      return functions.isEmpty();
   }

   /**
    * Empty input returns the shared EMPTY instead of a new object.
    */
   public static FunctionSet of(ImmutableList<TimedFunctionAction> init) {
      return init.isEmpty() ? EMPTY : new FunctionSet(init);
   }

   /**
    * Names missing from the locomotive catalog are skipped, so the result can hold fewer actions
    * than names; an empty name list gives EMPTY.
    */
   private static FunctionSet fromNames(String... name) {
      if(name.length==0) return EMPTY;
      FunctionCatalog catalog = FunctionCatalog.getLocomotiveCatalog();
      ListDeque<TimedFunctionAction> items = ListDeque.withCapacity(name.length);
      for(String f: name) {
         Platform2 m = catalog.find(f);
         if(m != null) {
            items.add(TimedFunctionAction.forFunction(m));
         }
      }
      return new FunctionSet(ImmutableList.copyOfIndexed(items));
   }

   /**
    * Produces a command for each function whose action can start. Primary functions get PULSE and
    * others get ON, each with the action's own duration. The lambda returns null for functions
    * that can't start.
    */
   public ActionItemList getOnCommands() {
      return functions.isEmpty() ? ActionItemList.EMPTY :
              ActionItemList.of(ImmutableList.mapCollectionNonNull(functions,
                      f -> {
                 if(f.getAction().canStart()) {
                    Platform2 fn = f.getFunction();
                    FunctionState value = fn.isPrimary() ? FunctionState.PULSE : FunctionState.ON;
                    TrackStep config = TrackStep.ofIndexed(fn, value, f.getDuration());
                    return new TrainFunction(null, config, 0);
                 } else {
                    return null;
                 }
              }));
   }

   /**
    * Functions whose action can stop get an OFF command with a duration of 0; the lambda returns
    * null for the rest.
    */
   public ActionItemList getOffCommands() {
      return functions.isEmpty() ? ActionItemList.EMPTY :
              ActionItemList.of(ImmutableList.mapCollectionNonNull(functions, f -> {
                 if(f.getAction().canStop()) {
                    TrackStep config = TrackStep.ofIndexed(f.getFunction(),
                            FunctionState.OFF, 0);
                    return new TrainFunction(null, config, 0);
                 } else {
                    return null;
                 }
              }));
   }



   @Override
   public void forEach(Consumer<? super TimedFunctionAction> action) {
      functions.forEach(action);
   }

   @Override
   public Iterator<TimedFunctionAction> iterator() {
      return functions.iterator();
   }

   @Override
   public boolean equals(Object obj) {
      // The class must match exactly, not through instanceof, and the lists are compared by
      // contents.
      return this==obj || (obj!=null && obj.getClass()==FunctionSet.class &&
              functions.contentEquals(((FunctionSet) obj).functions));
   }

   @Override
   public int hashCode() {
      return functions.hashCode();
   }

   @Override
   public String toString() {
      return "Functions: + " + functions;
   }

}
