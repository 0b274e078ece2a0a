/*
 * Callback contract with four methods: locomotive info, output changes with a pulsed flag, level
 * changes with up and down flags, and a lookup of locomotive info for a controllable.
 */
package accessory.pm32;

import app.layout.model2.Controllable;
import app.layout.model2.Locomotive4;

public interface Om32Listener {
    void onInfo(Locomotive4 decoder, int locoAddress);
    void onOutput(int address, boolean value, boolean pulsed);
    void onLevel(int address, int level, boolean up, boolean down);
    
    Locomotive4 getInfo(Controllable controllable);
}
