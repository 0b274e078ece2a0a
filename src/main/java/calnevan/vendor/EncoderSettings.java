package calnevan.vendor;

import app.station.DecoderController;

/**
 * The configuration settings for the DCC encoder.
 *
 */
public interface EncoderSettings extends DecoderController {
    /**
     * True adds 3 to accessory addresses; false subtracts 1.
     */
    boolean isOffsetAddressing();

    int getMaxAddress();

    boolean isCompactState();
}
