/*
 * Immutable message holding a module, an output, a command and a parameter as plain ints, with
 * toString showing all four.
 */
package accessory.pm32;

public final class Om32Message2 {

    private final int module;
    private final int output;
    private final int command;
    private final int parameter;

    public Om32Message2(int module, int output, int command, int parameter) {
        this.module = module;
        this.output = output;
        this.command = command;
        this.parameter = parameter;
    }

    public int command() {
        return command;
    }

    public int module() {
        return module;
    }

    public int output() {
        return output;
    }

    public int parameter() {
        return parameter;
    }

    @Override
    public String toString() {
        return "OM32 module=" + module + ", output=" + output + ", command=" + command + ", parameter=" + parameter;
    }

}
