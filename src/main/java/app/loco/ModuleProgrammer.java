/*
 * Runs an XpressNet command-station session in which feedback class numbers at or above the
 * configured base module map to remote modules. Initialization first requests a module list and
 * then one module's info, and stores half the reported count, rounded up, as the known module
 * count. Polling touches only class numbers below the base module. Higher numbers request module
 * info when their module index exceeds the known count. Incoming session messages go to
 * dispatchMessage.
 */
package app.loco;

import app.layout.model2.RouteView;
import app.station.DuplexStream;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ModuleProgrammer extends LocoController<XpressNetController> {

    private static final Logger log5 = Logger.getLogger(ModuleProgrammer.class.getName());
    /**
     * Static and not final, so one opcode value is shared by every instance.
     */
    private static XpressNetOpcode extraOpcode = XpressNetOpcode.EXTRA2;

    private final int moduleCount;
    private final XpressNetController session; // command station only
    /**
     * Volatile so a count stored by one thread is visible to readers on another.
     */
    private volatile int remoteModules;

    public ModuleProgrammer(DuplexStream stream, Z21Settings settings) {
        super(settings);
        moduleCount = settings.getBaseModule();
        remoteModules = 0;
        session = new XpressNetController(stream, settings.getCallback(), this::dispatchMessage);
    }

    private final boolean hasModules() {
        return moduleCount > 0;
    }

    private void requestModuleList(int moduleCount) throws IOException {
        // A null reply, a different opcode or a missing 0xf1 echo in data byte 1 ends the request
        // quietly, and no module info is requested.
        XpressNetMessage feedback = getCommandStation().sendCommand(extraOpcode,0xf1, (moduleCount-1)*2 );
        if (feedback == null || feedback.getOpcode() != extraOpcode || feedback.getDataByte(1) != 0xf1) {
            return;
        }
        // For example, with capacity 64 and base 10 this requests module 55; with capacity 5 and
        // base 10 the floor of 1 applies.
        requestModuleInfo(Math.max(getCapacity()-moduleCount+1, 1));
    }

    private void requestModuleInfo(int moduleNumber) throws IOException {
        XpressNetMessage feedback = getCommandStation().sendCommand(extraOpcode,0xf2, moduleNumber*2);
        if (feedback == null || feedback.getOpcode() != extraOpcode || feedback.getDataByte(1) != 0xf2) {
            return;
        }
        final int modCount = feedback.getDataByte(2);
        // The reported value counts half-modules, and (modCount+1)/2 rounds up, so 5 halves give 3
        // modules.
        setModuleCount((modCount + 1) /2 );
        if (log5.isLoggable(Level.FINE)) {
            log5.fine("S8 (half)module count: " + modCount);
        }
    }

    @Override
    protected XpressNetController getCommandStation() {
        return session;
    }

    @Override
    protected boolean usesLegacyLocoProtocol() {
        return false;
    }

    @Override
    protected void onLocoAddressed(RouteView route, int address) throws IOException {
        ensureLocoAddressWithCache(route, address);
    }

    @Override
    public void pollAccessories() throws IOException {
        if (hasModules()) {
            // Every polled number stays below moduleCount, so each goes to the base checkFeedbackModule.
            int total = Math.min(moduleCount-1, getCapacity());
            for (int i=1; i<=total; i++) {
                checkFeedbackModule(i);
            }
        } else {
            super.pollAccessories();
        }
    }

    @Override
    protected void initializeDevices() throws IOException {
        if (hasModules()) {
            requestModuleList(moduleCount);
        }
        // Base initialization runs whether or not the module list reply was valid.
        super.initializeDevices();
    }

    @Override
    public void checkFeedbackModule(int classNumber) throws IOException {
        if (hasModules() && classNumber>=moduleCount) {
            // the class number is converted into a module index
            final int moduleNo = 1 + classNumber-moduleCount;
            // Info is requested only for modules beyond the known count, so modules already
            // counted are not queried again.
            if (moduleNo > getModuleCount()) {
                requestModuleInfo(moduleNo);
            }
        } else {
            super.checkFeedbackModule(classNumber);
        }
    }

    public final int getModuleCount() {
        return remoteModules;
    }

    public void setModuleCount(int remoteModules) {
        this.remoteModules = remoteModules;
    }
}
