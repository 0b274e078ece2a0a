/*
 * Stands in for a command station by sleeping a fixed delay per command and then, for some
 * commands, applying the effect directly through helpers of the controller base. Vehicle commands
 * wait vehicleDelay and then set speed step, direction, functions or attributes; switch commands
 * wait switchDelay and settle the attachment either at once or after an extra switching time. The
 * volatile active flag is the only state this class changes: close and forceClose raise it,
 * onStart clears it, and isBusy reports it. The idle refresh sleeps longest, 350 ms against 10 ms
 * for each other fixed delay.
 */
package app.station;

import app.layout.model2.AccessoryOutputType;
import app.layout.model2.Address3;
import app.layout.model2.AddressOptions;
import app.layout.model2.Block;
import app.layout.model2.Booster;
import app.layout.model2.BoosterState;
import app.layout.model2.CvValue;
import app.layout.model2.DecoderOptions;
import app.layout.model2.Direction;
import app.layout.model2.FunctionSet;
import app.layout.model2.ObjectType;
import app.layout.model2.Register;
import app.layout.model2.RouteView;
import app.layout.model2.Address;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A command host with delay simulation
 */

public class DelayedCommandListener extends RailControllerBase {

    /**
     * The monitoring logger
     */
    private static final Logger logger =
            Logger.getLogger(NullConnection.class.getName());

    /**
     * The option for routing notification
     */
    private static final DecoderOptions FEEDBACK_OPTIONS = DecoderOptions.FEEDBACK;


    public DelayedCommandListener(BaseAccessory owner) {
        super(owner);
    }

    /**
     * Constant delays for labels
     */
    private final long refreshDelay = 350; // basic refresh delay
    /**
     * All per-command delays are in milliseconds, as passed to Thread.sleep; a value of zero or
     * less makes pauseFor skip the sleep entirely.
     */
    private final long switchDelay = 10;
    private final long identifyDelay = 10;
    private final long vehicleDelay = 10;
    private final long releaseDelay = 10;
    private final long handoverDelay = 10;

    /**
     * Blocking flag
     */
    private volatile boolean active = false;

    @Override
    public boolean isBusy() {
        // forceClose and close set the flag to true, and onStart sets it to false.
        return active;
    }

    /**
     * Sleeps for the given milliseconds; on interruption it logs the label and sets the thread's
     * interrupt flag again so code up the call stack can still see the interruption, then returns
     * early without throwing.
     */
    private void pauseFor(long delay, String label) {
        if ( delay > 0 ) {
            try {
                Thread.sleep(delay);
            }
            catch ( InterruptedException e) {
                logger.severe(label+" interrupted.");
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void checkFeedbackModule(int ms) {
        pauseFor(switchDelay, "Check feedback module");
    }

    @Override
    public void onAccessory(RouteView j, Accessory accessory, Address3 id) {
        pauseFor(handoverDelay, "HandOver vehicle");
    }


    @Override
    public void setVehicleFunctions(RouteView v, FunctionSet data) {
        pauseFor(vehicleDelay, "Set vehicle functions");
        applyEntityEffect(v,data);
    }

    @Override
    public void setSwitch(Block x, ObjectType t, int result) throws IOException {
        // The bus-device flag of the state object decides which path settles the switch: only bus
        // devices with a switch state get the simulated pauses.
        AccessoryOutputType k = x.getStateObject();
        removeAttachment(x,t);
        if ( k.isBusDevice() && x.getSwitchState() != null ) {
            pauseFor(switchDelay, "Set switch state");

            // A positive result is an extra pause in ms before completion, for example 200 gives
            // 10 + 200 ms; the state is then applied as below, as when the switch ends at once.
            if ( result > 0 ) {
                pauseFor(result,"Switching time");
                onComplete(x,t);
            }
            // Precedence groups this as result == -2 or (no feedback flag and enterable): -2
            // always leaves the attachment unapplied, and so does an enterable block without
            // feedback; otherwise the attachment is applied below, even after onComplete ran for a
            // positive result, since onComplete attaches nothing itself for bus devices.
            if ( result == -2 || !x.hasFlag(FEEDBACK_OPTIONS) && x.canEnter(t) ) {
                return;
            }
        }
        else if ( !x.hasFlag(FEEDBACK_OPTIONS) && x.canEnter(t) ) {
            return;
        }
        applyAttachment(x,t);
    }

    @Override
    public void requestAccessoryState(Block x) {
        pauseFor(releaseDelay, "Get accessory");
    }

    @Override
    public void releaseVehicle(RouteView v, Address3 id, Object data) {
        pauseFor(releaseDelay, "Release vehicle");
        if ( logger.isLoggable(Level.INFO) ) {
            logger.info("Release vehicle with address " +
                    v.getAddress());
        }
    }

    @Override
    public void onSelect(RouteView v, int code) {
        pauseFor(vehicleDelay, "Set vehicle speed step");
        setEntityAttribute(v,code);
    }

    @Override
    public void onSend(RouteView v, int code, Direction sk) {
        pauseFor(vehicleDelay, "Set vehicle");
        setVehicleAttribute(v,code, sk);
    }

    @Override
    public void onStateChange(RouteView v, Direction sk) {
        pauseFor(vehicleDelay, "Set vehicle direction");
        setEntityStatus(v,sk);
    }

    @Override
    public void onEnable(RouteView v, int index, boolean state) {
        pauseFor(vehicleDelay, "Set vehicle function");
        setEntityFlag(v,index,state);
    }

    @Override
    public void onCommand(RouteView v, Address3 id, Register hook, CvValue mark) {
        pauseFor(vehicleDelay, "Set vehicle configuration");
    }

    @Override
    public void onIdChanged(Address3 index, boolean idle) {
        pauseFor(identifyDelay, "Identify");
    }

    @Override
    public void onAttach(Block x, AddressOptions data) {
        pauseFor(switchDelay, "Set switch reservation");
    }

    @Override
    public void onOperation(Block x, Address3 id, Register hook, CvValue mark) {
        pauseFor(switchDelay, "Set accessory configuration");
    }

    @Override
    public void onComplete(Block x, ObjectType t) {
        // Attaches only for non-bus devices that have the feedback flag or cannot be entered; for
        // example a non-bus block without feedback that can be entered gets no attachment here.
        boolean attach = !x.getStateObject().isBusDevice() &&
                ( x.hasFlag(FEEDBACK_OPTIONS) || !x.canEnter(t) );
        if ( attach ) {
            applyAttachment(x, t);
        }
        // With a wide address, each head in the address chain is connected. The flag passed is
        // true when no attachment was made above.
        if ( x.getStateObject().hasWideAddress() ) {
            Address g = x.getStateFor(t);
            while ( g != null ) {
                connectAdjacentEntities(x,g.getHead(),!attach);
                g = g.getTail();
            }
        }
        else if ( x.hasFlag(DecoderOptions.ADDR_DUPLICATE) ) {
            propagateToLinked(x, t);
        }
    }

    @Override
    public void initVehicle(RouteView j) {
        pauseFor(vehicleDelay, "Init vehicle");
    }

    @Override
    public void onStart() {
        // Clearing the flag makes isBusy report false until close or forceClose raises it again.
        active = false;
    }

    @Override
    public void onFinish() {
        registerListener(TrackState.STOP);
    }

    @Override
    public void onDisconnect() {
        registerListener(TrackState.GO);
    }

    @Override
    public void onEvent(Booster booster, BoosterState mapping) {
        pauseFor(switchDelay, "Set booster");
        // The booster state is scheduled only after the simulated switch delay has passed.
        addToSchedule(booster, mapping);
    }

    @Override
    public void requestVehicleState(RouteView j) {
        pauseFor(vehicleDelay, "Get vehicle");
    }

    @Override
    public void forceClose() {
        active = true;
    }

    @Override
    public void onIdle() {
        pauseFor(refreshDelay, "Refresh");
    }

    @Override
    public void close() {
        active = true;
    }
}
