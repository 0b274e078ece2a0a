/*
 * Alert kinds, each holding the short display text that getDescription returns.
 */
package app.p50x;

public enum AlertType {

    HOT("HOT!!"),
    HALTED("Halted"),
    INT_SHORT("Int. Short"),
    EXT_SHORT("Ext. Short"),
    PT_SHORT("Prog. Track Short"),
    RS_SHORT("Other Short"),
    RS232_OVERFLOW("RS232 Overflow"),
    MEMORY("Memory?");
    private final String description;

    private AlertType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
