/*
 * Drives a CAN-connected station through the hooks of AbstractDccController. It turns speed,
 * function, direction, accessory and CV commands into byte writes on one PacedConnection.
 * Sequences of several writes run inside synchronized (canWriter) so other writes cannot
 * interleave with them. When feedbacks are supported and the event interval is positive,
 * checkFeedback is scheduled on a TaskScheduler with that interval and copies feedback values into
 * the address defaults. On close the timer stops; if vehicles exist, their directions are
 * optionally written and a write to an unused address releases the vehicle.
 */
package app.central;

import app.collect.immutable.Sleeper;
import app.concurrent.ThreadPriority;
import app.layout.model2.AddressChain;
import app.layout.model2.Address3;
import app.layout.model2.Address4;
import app.layout.model2.BitOperation;
import app.layout.model2.Block;
import app.layout.model2.CvValue;
import app.layout.model2.Direction;
import app.layout.model2.FunctionSet;
import app.layout.model2.Register;
import app.layout.model2.RouteView;
import app.layout.model2.RollingStock;
import app.layout.model2.Train;
import app.station.AbstractDccController;
import app.station.CommandResult2;
import app.station.DuplexStream;
import app.station.LocoSpeedInfo;
import app.station.SpeedSteps;
import app.station.SwitchData;
import app.station.TaskScheduler;
import loco.protocol.AddressInfo;

import java.io.EOFException;
import java.io.IOException;
import java.util.logging.Logger;

public final class CanController extends AbstractDccController<SwitchData> {
   private static final Logger LOG25 = Logger.getLogger(CanController.class.getName());
   /**
    * Every station read and write goes through this connection, and code that needs several writes
    * back to back locks on it.
    */
   private final PacedConnection canWriter;
   private final boolean resetLocDirection;
   private final int feedbackInterval;
   private final TaskScheduler feedbackTimer;

   public CanController(DuplexStream stream, CanSettings canSettings) {
      super(canSettings, 0xFF, 256);
      canWriter = new PacedConnection(stream, canSettings.getCallback(), canSettings.getTransmissionInterval());
      feedbackInterval = canSettings.getEventInterval();
      // Left null when feedbacks are unsupported or the interval is 0 or less; the timer methods
      // and checkFeedback all test for null.
      feedbackTimer = hasFeedbacks() && feedbackInterval > 0 ? new TaskScheduler("Feedback timer", ThreadPriority.HIGH) : null;
      resetLocDirection = canSettings.isResetLocDirection();
   }

   private void cancelFeedbackTimer() {
      TaskScheduler timer = feedbackTimer;
      if (timer != null && !timer.isShutdown()) {
         timer.shutdown(100);
         LOG25.fine("Feedback timer canceled");
      }
   }

   private void startFeedbackTimer() {
      TaskScheduler timer = feedbackTimer;
      if (timer != null && feedbackInterval > 0) {
         timer.scheduleWithDelay(feedbackInterval, this::checkFeedback);
      }
   }

   private int readCv(int cv) throws IOException {
      // Only CVs 1..31 are read, by querying word cv | 0xC0 (CV 5 queries 0xC5). Any other CV
      // returns -1 without touching the station.
      return (cv < 1 || cv > 0x1F) ? -1 : canWriter.queryWord(cv | 0xC0);
   }

   /**
    * Searches from 80 down to 1 first, then from 81 up to 254, so 255 is never returned.
    */
   private int findUnusedAddress() {
      // returns 0 if no free address was found
      int i = 80;
      for (; i > 0; i--) {
         if (!hasEntitiesAt(i)) {
            return i;
         }
      }
      for (i = 81; i < 255; i++) {
         if (!hasEntitiesAt(i)) {
            return i;
         }
      }
      return 0;
   }

   private void releaseAddress() throws IOException {
      int address = findUnusedAddress();
      // When no address is free (0), nothing is written.
      if (address > 0) {
         canWriter.writePair(0, address);
         LOG25.fine("Vehicle released by using address " + address);
      }
   }

   /**
    * For each active loco whose train is null or locked and whose address fits in one byte, the
    * feedback bits are written with function 0 as the flag. There is a 10 ms pause after each loco
    * and a final pause afterwards.
    */
   private void releaseLocos() throws IOException {
      int count = 0;
      for (Train train : getLocList()) {
         // A loco that is not part of a train has no train to check (getTrain() is null then).
         RollingStock owner = train.getTrain();
         if (train.isActive() && (owner == null || owner.isLocked())) {
            AddressChain addressChain = train.getAddressChain();
            if (addressChain != null && addressChain.getAddress() <= 0xFF) {
               boolean forward = train.getFunctions().get(0);
               writeFeedbackBits(addressChain.getAddress(), forward);
               count++;
               Sleeper.sleepMillis(10);
            }
         }
      }
      // The final pause scales with the count: three locos written give 30 ms here, on top of the
      // 10 ms after each one.
      Sleeper.sleepMillis(10 * count);
   }

   private void sendFeedbackState(RouteView loc, int address, boolean flag) throws IOException {
      LocoSpeedInfo speedInfo = LocoSpeedInfo.ofFlag(loc, address, flag);
      setHalfSpeedStep(speedInfo);
   }

   /**
    * Writes two pairs to the same address: 0x10 then 0x1F when the flag is set, and 0x00 then 0x0F
    * when it is clear. The lock keeps the two pairs adjacent on the connection.
    */
   private void writeFeedbackBits(int address, boolean flag) throws IOException {
      int value = flag ? 0x10 : 0x00;
      int value2 = flag ? 0x1F : 0x0F;
      synchronized (canWriter) {
         canWriter.writePair(value, address);
         canWriter.writePair(value2, address);
      }
   }

   @Override
   protected void releaseHardware() {
      canWriter.close();
   }

   /**
    * Handles one function group. In normal rotation, or when alignedFn is 0, function alignedFn is
    * sent through sendFeedbackState and the four-bit block starts one higher. In first/last
    * rotation the single function is alignedFn + 4 and the block starts at alignedFn; in other
    * rotations only the block is checked. Each part is written only when it differs from the
    * fallback table, so for alignedFn 0 function 0 is checked and functions 1..4 form the block.
    */
   @Override
   protected boolean writeFunctions(SpeedSteps steps, int address, int alignedFn) throws IOException {
      FunctionSet currentFns = steps.getFallbackTable();
      AddressInfo.BitRotation bitRotation = steps.getAddressInfo().shiftMode();
      boolean logicModified = false;
      boolean feedbackChanged = false;
      if (alignedFn == 0 || bitRotation.isNormal()) {
         boolean value = steps.isStepValid(alignedFn);
         if (currentFns.get(alignedFn) != value) {
            sendFeedbackState(steps.getLoc(), address, value);
            feedbackChanged = true;
         }
         ++alignedFn;
      } else if (bitRotation.isFirstLast()) {
         int fn5 = alignedFn + 4;
         boolean value = steps.isStepValid(fn5);
         if (currentFns.get(fn5) != value) {
            sendFeedbackState(steps.getLoc(), address, value);
            feedbackChanged = true;
         }
      }
      int value = steps.getSpeedValue(alignedFn, 4);
      if (currentFns.extractBits(alignedFn, 4) != value) {
         // A block value of 0b0101 is written as the pair 0x45 and the address.
         canWriter.writePair(0x40 | value, address);
         logicModified = true;
      }
      return logicModified || feedbackChanged;
   }

   @Override
   protected boolean writeSpeedStep(LocoSpeedInfo speedInfo, int address) throws IOException {
      int speed = speedInfo.getSpeed();
      int value = address & 0x0F;
      if (speedInfo.getFlag()) {
         value |= 0x10;
      }
      canWriter.writePair(value, speed);
      return true;
   }

   @Override
   protected boolean stopVehicle(LocoSpeedInfo speedInfo) throws IOException {
      int speed = speedInfo.getSpeed();
      boolean flag = speedInfo.getFlag();
      writeFeedbackBits(speed, flag);
      if (!speedInfo.isDirectionChanged()) {
         writeFeedbackBits(speed, flag);
      }
      return true;
   }

   @Override
   public void close() throws IOException {
      cancelFeedbackTimer();
      try {
         if (hasVehicles()) {
            if (resetLocDirection) {
               releaseLocos();
            }
            releaseAddress();
         }
      } finally {
         super.close();
      }
   }

   @Override
   public final void onStateChange(RouteView loc, Direction direction) throws IOException {
      AddressChain addressChain = loc.getChain();
      if (addressChain != null) {
         int address = addressChain.getAddress();
         // Only one-byte addresses whose current direction differs from the requested one are
         // written. The status is set after the write, so a write that throws leaves it unchanged.
         if (address <= 0xFF && loc.getDirection() != direction) {
            boolean forward = loc.getFunctions().get(0);
            writeFeedbackBits(address, forward);
            setEntityStatus(loc, direction);
         }
      }
   }

   @Override
   protected boolean canWriteSpeed(LocoSpeedInfo speedInfo) throws IOException {
      if (speedInfo.isDirectionChanged()) {
         writeFeedbackBits(speedInfo.getSpeed(), speedInfo.getFlag());
      }
      return true;
   }

   @Override
   public final void onFinish() throws IOException {
      // onFinish writes 0x61 before switching track power off; onDisconnect writes 0x60 before
      // switching it on.
      canWriter.writeByte(0x61);
      setTrackPowerOff();
   }

   @Override
   public void onSend(RouteView loc, int mask, Direction direction) {
      LocoSpeedInfo speedInfo = LocoSpeedInfo.ofDirection(loc, mask, direction);
      processLocoCommand(speedInfo);
   }

   @Override
   public int getSpeedStepsUp(RouteView loc, int speed) {
      return speed;
   }

   @Override
   public final void onDisconnect() throws IOException {
      canWriter.writeByte(0x60);
      setTrackPowerOn();
   }

   @Override
   protected int getSpeedStepsDown(RouteView loc, int speed) {
      return speed;
   }

   /**
    * Reads up to 31 values in one block read at maxAddress | 0x80; a capacity of 40 reads block
    * 0x9F into 31 slots. The returned count, not the array length, bounds the loop, and entry idx
    * is stored for address idx + 1.
    */
   public final void readFeedback() throws IOException {
      int maxAddress = getCapacity();
      if (maxAddress > 0) {
         if (maxAddress > 0x1F) {
            maxAddress = 0x1F;
         }
         int addr = maxAddress | 0x80;
         int[] values = new int[maxAddress];
         int count = canWriter.readBlock(addr, values);
         for (int idx = 0; idx < count; idx++) {
            int value = values[idx];
            setAddressDefault(idx + 1, value);
         }
      }
   }

   /**
    * Only WRITE_BYTE operations on register indexes 1..255 are carried out, and the rest return
    * silently. The sequence is wrapped in onFinish and onDisconnect, and the lock keeps the writes
    * in between from interleaving with other commands.
    */
   @Override
   public final void onCommand(RouteView loc, Address3 param, Register register, CvValue value) throws IOException {
      if (value.getOperation() != BitOperation.WRITE_BYTE) {
         return;
      }
      int addr = register.getIndex();
      if (addr < 1 || addr > 0xFF) {
         return;
      }
      onFinish();
      synchronized (canWriter) {
         canWriter.writePair(0x50, 0);
         canWriter.writePair(0x50, 0x0F);
         canWriter.writeByte(0x60);

         canWriter.writePair(addr, 0);
         canWriter.writePair(0x50, 0);
         canWriter.writePair(addr, 0x0F);
         canWriter.writePair(addr, 0);
         canWriter.writePair(value.getValue(), 0x0F);

         canWriter.writeByte(0x61);
      }
      onDisconnect();
   }

   @Override
   protected void initializeStation() throws IOException {
      canWriter.flushInput();
   }

   /**
    * Runs on the feedback timer thread. Any IOException stops the timer and is reported, with a
    * warning logged for all but EOF. Other exceptions are only logged, and the timer is left
    * alone.
    */
   void checkFeedback() {
      if (feedbackTimer != null) {
         try {
            readFeedback();
         } catch (EOFException e) {
            cancelFeedbackTimer();
            reportIoError(e);
         } catch (IOException e) {
            cancelFeedbackTimer();
            LOG25.warning("Feedback could not be checked:" + e);
            reportIoError(e);
         } catch (Exception e) {
            LOG25.severe("Unexpected exception in feedback timer task:" + e);
         }
      }
   }

   @Override
   protected void initializeDevices() {
      startFeedbackTimer();
   }

   @Override
   public void checkFeedbackModule(int cv) throws IOException {
      int value = readCv(cv);
      // A value of -1, which readCv gives for CVs outside 1..31, is not stored.
      if (value != -1) {
         setAddressDefault(cv, value);
      }
   }

   @Override
   protected SwitchData buildAccessoryCommand(Address4 address, int port, Block block) {
      // Packs the address number into the high byte and 0x22 (green) or 0x21 into the low byte, so
      // number 5 green gives 0x0522.
      int addr = (address.getNumber() & 0xFF) << 8;
      return SwitchData.of(addr | (address.getDirection().isGreen() ? 0x22 : 0x21));
   }

   @Override
   public void releaseVehicle(RouteView loc, Address3 param, Object value) throws IOException {
      releaseAddress();
   }

   @Override
   protected void setupVehicles() throws IOException {
      if (resetLocDirection) {
         releaseLocos();
      }
      super.setupVehicles();
   }

   @Override
   protected CommandResult2 writeAccessoryCommand(SwitchData data, boolean active) throws IOException {
      // An active command writes the packed word from buildAccessoryCommand, and deactivation
      // writes the single byte 0x20 whatever the accessory.
      if (active) {
         int value = data.getValue();
         canWriter.writeWord(value);
      } else {
         canWriter.writeByte(0x20);
      }
      return CommandResult2.SUCCEEDED;
   }

   @Override
   public void requestVehicleState(RouteView loc) {
   }

   @Override
   public void requestAccessoryState(Block block) {
   }
}
