/*
 * An identified element that holds a command string and reports ActionType.COMMAND_LINE as its
 * state. Equality requires the same class, the same id according to sameId, and equal commands.
 * The hash XORs the id-based hash with the command hash. The command must be non-null, or equals
 * and hashCode throw.
 */
package app.layout.model2;

public final class CommandLineItem extends IdentifiedElement {
    
    private final String command;

    public CommandLineItem(String command, int id) {
        super(id);
        this.command = command;
    }

    @Override
    public ActionType createState() {
        return ActionType.COMMAND_LINE;
    }

    public String getCommand() {
        return command;
    }
    
    @Override
    public boolean equals(Object obj) {
        var result = true;
        if (this != obj) {
            result = false;
            if (obj == null) {
            } else if (CommandLineItem.class != obj.getClass()) {
            } else {
                var item = (CommandLineItem)obj;
                if (!sameId(item)) {
                } else if (!command.equals(item.command)) {
                } else {
                    result = true;
                }
            }
        }
        return result;
    }
    
    @Override
    public int hashCode() {
        return super.hashCode() ^ command.hashCode();
    }
    
    @Override
    public String toString() {
        return "Command line: " + command;
    }
}
