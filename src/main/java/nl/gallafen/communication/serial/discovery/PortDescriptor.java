package nl.gallafen.communication.serial.discovery;

/**
 * Describes a serial device found by its by-id link: brand, name and model parsed from the link
 * name, and the device node the link points to.
 */
public final class PortDescriptor {

    private final String model;

    private final String name;

    private final String brand;

    private final String port;

    public PortDescriptor(final String model, final String name, final String brand, final String port) {
        this.model = model;
        this.name = name;
        this.brand = brand;
        this.port = port;
    }

    /**
     * A readable label such as "Acme: Widget X1"; an empty brand or model is left out.
     */
    public String getLabel() {
        final StringBuilder label = new StringBuilder();
        if (!brand.isEmpty()) {
            label.append(brand).append(": ");
        }
        label.append(name);
        if (!model.isEmpty()) {
            label.append(' ').append(model);
        }
        return label.toString();
    }

    /**
     * The device node, such as "/dev/ttyUSB0".
     */
    public String getId() {
        return port;
    }
}
