/*
 * Lists serial devices on macOS and Linux by scanning device directories, and opens them as
 * NativeSerialPort instances. A single instance is built in the static initializer only when
 * NativeSerial reports support, so getInstance returns null otherwise. listPorts2 picks a scan by
 * OS type. On Linux the /dev/serial/by-id links are described first, then the /dev tty names are
 * filtered, sorted and consumed in three passes (ttyUSB, named UARTs, ttyS). Each pass nulls the
 * entries it claims so later passes skip them. Other operating systems give an empty list.
 */
package nl.gallafen.communication.serial.port;

import app.collect.immutable.AlphanumericOrder;
import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.CommandExecution;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ParseUtil;
import app.collect.immutable.PlatformInfo;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Logger;

import nl.gallafen.communication.serial.AbstractPortGroup;
import nl.gallafen.communication.serial.NativeSerial;
import nl.gallafen.communication.serial.PortInfo;
import nl.gallafen.communication.serial.PortType;
import nl.gallafen.communication.serial.discovery.PortDescriptor;

/**
 * Default Java implementation for accessing serial ports.
 */
public final class SerialDriver extends AbstractPortGroup {

    private static final Logger log = Logger.getLogger(SerialDriver.class.getName());
    /**
     * Stays null when the native library is unsupported, so callers of getInstance must handle
     * null.
     */
    private static SerialDriver instance;
    /**
     * Base number of ttyS devices probed on Linux, read from the serial.port.count system property
     * with a default of 4.
     */
    private static final int portCount;

    static {
        portCount = ParseUtil.parseInt(System.getProperty("serial.port.count"), 4);
        if (NativeSerial.isSupported()) {
            instance = new SerialDriver();
            log.info("Default serial port package found");
        } else {
            instance = null;
            log.config("Default serial port driver not loaded");
        }
    }

    private static void addLinuxPorts(ArrayBuilder<PortInfo> list) {
        // The by-id entries are added as found, before any /dev name is examined.
        addPortsFromDir(list, "/dev/serial/by-id");
        File directory = new File("/dev");
        if (directory.isDirectory()) {
            String[] entries = directory.list();
            // filterByPrefix moves the tty names with an uppercase fourth character to the front,
            // sorts them and returns their count; a null listing gives 0, so none of the passes
            // runs.
            int length = (entries != null) ? filterByPrefix(entries, "tty") : 0;
            // USB connections
            for (int index = 0; index < length; index++) {
                String entry = entries[index];
                if ((entry != null) && entry.startsWith("ttyUSB")) {
                    File port = new File(directory, entry);
                    if (port.exists()) {
                        // substring(6) drops "ttyUSB", so ttyUSB0 is described as "USB 0 (VCP)".
                        String descr = "USB " + entry.substring(6) + " (VCP)";
                        list.add(PortInfo.rs232(port.getPath(), descr));
                        // clear entry
                        entries[index] = null;
                    }
                }
            }
            // named UART devices (SUNIX, AMBA, ...)
            for (int index = 0; index < length; index++) {
                String entry = entries[index];
                // Matches names such as ttyAMA0: longer than six characters, uppercase at
                // positions 4 and 5, with the suffix from position 6 parsed next; ttyS0 is too
                // short and ttyS100 has a digit at position 4.
                if ((entry != null) && (entry.length() > 6) && Character.isUpperCase(entry.charAt(4)) && Character.isUpperCase(entry.charAt(5))) {
                    // A non-numeric suffix gives -1, and the entry is left unclaimed for the next
                    // pass.
                    int index2 = ParseUtil.parseInt(entry.substring(6), -1);
                    if (index2 >= 0) {
                        File port = new File(directory, entry);
                        if (port.exists()) {
                            // substring(3, 6) is the three-letter driver prefix; device number 0
                            // is shown as COM1.
                            String prefix = entry.substring(3, 6);
                            String descr;
                            if ("SNX".equals(prefix)) {
                                descr = "SUNIX " + index2 + " (COM" + (index2 + 1) + ')';
                            } else if ("AMA".equals(prefix)) {
                                descr = "AMBA UART " + index2 + " (COM" + (index2 + 1) + ')';
                            } else {
                                descr = prefix + ' ' + index2;
                            }
                            list.add(PortInfo.rs232(port.getPath(), descr));
                            // clear entry
                            entries[index] = null;
                        }
                    }
                }
            }
            // RS232 serial connections
            boolean useSetserial = true;
            // At most portCount existing ttyS devices are probed, but each one setserial describes
            // raises the limit to portCount plus the passes so far; e.g. with portCount 4, a
            // described third port allows up to 7 passes.
            int maxPass = portCount;
            for (int index = 0, passes = 0; (index < length) && (passes < maxPass); index++) {
                String entry = entries[index];
                if ((entry != null) && entry.startsWith("ttyS")) {
                    File port = new File(directory, entry);
                    if (port.exists()) {
                        passes++;
                        String descr = "";
                        // setserial runs for each port until it cannot be launched; an IOException
                        // turns it off for the rest of the scan and leaves the description empty.
                        if (useSetserial) {
                            ImmutableList<String> cmd = ImmutableList.of3("setserial", "-bg", port.getPath());
                            try {
                                CommandExecution result = CommandExecution.execute(cmd);
                                if (result.isSuccess()) {
                                    descr = result.findLine(entry);
                                }
                            } catch (IOException exc) {
                                log.config(exc.getMessage());
                                descr = "";
                                useSetserial = false;
                            }
                        }
                        // A null description leaves the port unlisted even though it still counts
                        // as a pass, while an empty one still lists it.
                        if (descr != null) {
                            String portName = entry.substring(4);
                            // ttyS0 becomes "Serial 0 (COM1)"; a non-numeric suffix leaves out the
                            // COM part.
                            int num = ParseUtil.parseInt(portName, -1);
                            portName = "Serial " + portName;
                            if (num >= 0) {
                                num++;
                                portName += " (COM" + num + ")";
                            }
                            list.add(PortInfo.rs232WithDescription(port.getPath(), portName, descr));
                            // clear entry
                            entries[index] = null;
                            // Only a non-empty setserial line extends the probe limit, so a run of
                            // undescribed ports stops the scan after portCount of them.
                            if (!descr.isEmpty()) {
                                maxPass = portCount + passes;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds every entry without checking that it exists; describePort derives brand, model and name
     * from the link name and resolves the real device path.
     */
    private static void addPortsFromDir(ArrayBuilder<PortInfo> list, String dirName) {
        final File dir = new File(dirName);
        if (dir.isDirectory()) {
            final String[] entries = dir.list();
            if (entries != null) {
                for (String entry : entries) {
                    File port = new File(dirName, entry);
                    PortDescriptor info = describePort(port);
                    PortInfo portInfo = PortInfo.fromSerialPort(port.getPath(), info);
                    list.add(portInfo);
                }
            }
        }
    }

    private static void addMacPorts(ArrayBuilder<PortInfo> list) {
        File directory = new File("/dev");
        if (directory.isDirectory()) {
            final String[] entries = directory.list();
            if (entries != null) {
                for (String entry : entries) {
                    // Only tty.* call-out names are listed, and Bluetooth and lpss devices are
                    // skipped; friendlyName turns the rest into readable labels.
                    if (entry.startsWith("tty.")) {
                        String name = entry.substring(4);
                        if (!name.startsWith("Bluetooth") && !name.startsWith("lpss")) {
                            File port = new File(directory, entry);
                            if (port.exists()) {
                                String descr = friendlyName(name);
                                list.add(PortInfo.rs232(port.getPath(), descr));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a fresh list on every call; OS types other than macOS and Linux give an empty list.
     */
    public static ImmutableList<PortInfo> listPorts2() {
        PlatformInfo platform = PlatformInfo.getCurrent();
        ArrayBuilder<PortInfo> list = ArrayBuilder.create();
        switch (platform.getOsType()) {
            case MACOS:
                addMacPorts(list);
                break;
            case LINUX:
                addLinuxPorts(list);
                break;
            default:
                break;
        }
        return list.build();
    }

    private static String underscoresToSpaces(String n) {
        return n.replace('_', ' ').trim();
    }

    /**
     * Compacts the matching names to the front in their original order, nulls the tail, sorts the
     * kept range and returns its length; e.g. [tty1, ttyUSB0, ttyS0, sda] becomes [ttyS0, ttyUSB0,
     * null, null] and returns 2. The array must hold no null entries.
     */
    private static int filterByPrefix(String[] names, String prefix) {
        final int len = names.length;
        final int prLen = prefix.length();
        int index = 0;
        for (int i = 0; i < len; i++) {
            String name = names[i];
            if (name.startsWith(prefix) && (name.length() > prLen) && Character.isUpperCase(name.charAt(prLen))) {
                if (index < i) {
                    names[index] = names[i];
                }
                index++;
            }
        }
        for (int i = index; i < len; i++) {
            names[i] = null;
        }
        // Sorting only the first index entries keeps the nulled tail out of the comparator.
        Arrays.sort(names, 0, index, AlphanumericOrder.CASE_SENSITIVE);
        return index;
    }

    public static SerialDriver getInstance() {
        return instance;
    }

    /**
     * getCanonicalPath resolves links such as the by-id entries to the real device; if it throws
     * IOException, only the bare file name is returned.
     */
    private static String canonicalPath(File port) {
        final String full;
        try {
            full = port.getCanonicalPath();
        } catch (IOException e) {
            return port.getName();
        }
        return full;
    }

    /**
     * Maps macOS device suffixes to labels by prefix; e.g. "SLAB_USBtoUART 2" becomes "Silicon
     * Labs: USB to UART (2)" and "usbserial-A1" becomes "USB FTDI: A1"; unmatched names are
     * returned unchanged.
     */
    private static String friendlyName(String portName) {
        if (portName.startsWith("usbserial-")) {
            portName = "USB FTDI: " + portName.substring(10);
        } else if (portName.startsWith("usbmodem")) {
            portName = "USB serial: " + portName.substring(8);
        } else if (portName.startsWith("SLAB_")) {
            portName = portName.substring(5);
            if (portName.startsWith("USBtoUART")) {
                String suffix = portName.substring(9).trim();
                if (suffix.length() > 0) {
                    portName = "USB to UART (" + suffix + ')';
                } else {
                    portName = "USB to UART";
                }
            }
            portName = "Silicon Labs: " + portName;
        } else if (portName.startsWith("PL")) {
            portName = "Prolific: " + portName;
        } else if (portName.startsWith("KeySerial")) {
            // substring(3) drops "Key", so "KeySerial1" is shown as "Keyspan: Serial1".
            portName = "Keyspan: " + portName.substring(3);
        } else if (portName.startsWith("USA")) {
            portName = "Keyspan: " + portName;
        } else if (portName.startsWith("Bluetooth-")) {
            portName = "Bluetooth: " + portName.substring(10);
        }
        return portName;
    }

    /**
     * Parses a by-id link name into model, name and brand; e.g.
     * "usb-Vendor_Serial_Cable_X12-if00-port0" loses "usb-" and the "-if" tail, and gives brand
     * "Vendor", model "X12" and name "Serial Cable".
     */
    private static PortDescriptor describePort(final File port) {
        String fullName = port.getName();
        if (fullName.startsWith("usb-")) {
            fullName = fullName.substring(4);
        }

        int index = fullName.lastIndexOf("-if");
        if (index > 0) {
            fullName = fullName.substring(0, index);
        }
        fullName = fullName.replace("__-__", " \u2194 ");

        String model = "";
        String brand = "";
        // Keyspan
        if (fullName.startsWith("Keyspan")) {
            // Anything before the last "Keyspan" in the name is dropped, and the brand is fixed
            // with no model.
            index = fullName.lastIndexOf("Keyspan");
            if (index > 0) {
                fullName = fullName.substring(index);
            }
            brand = "Keyspan";
        } else {
            int index2 = fullName.lastIndexOf('_');
            index = fullName.indexOf('_');
            // Listed multi-word brand prefixes set the brand boundary at their own length,
            // overriding the first underscore.
            String[] brands = new String[]{"Silicon_Labs", "Prolific_Technology_Inc."};
            for (String pref : brands) {
                if (fullName.startsWith(pref)) {
                    index = pref.length();
                    break;
                }
            }
            // A name with no underscore keeps an empty brand and becomes the whole description.
            if (index < 0) {
                brand = "";
            } else {
                brand = underscoresToSpaces(fullName.substring(0, index));
                // When the first and last underscore differ, the last segment becomes the model
                // only if it contains a digit; otherwise it stays in the name.
                if (index != index2) {
                    String ext = fullName.substring(index2 + 1);
                    if (containsDigit(ext)) {
                        model = ext;
                        fullName = fullName.substring(index + 1, index2);
                    } else {
                        fullName = fullName.substring(index + 1);
                    }
                } else {
                    // With a single underscore there is no model, and the text after the brand is
                    // the name.
                    fullName = fullName.substring(index + 1);
                }
            }
        }
        fullName = underscoresToSpaces(fullName);
        String portName = canonicalPath(port);
        return new PortDescriptor(model, fullName, brand, portName);
    }

    private static boolean containsDigit(String txt) {
        final int len = txt.length();
        for (int i = 0; i < len; i++) {
            if (Character.isDigit(txt.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    // Instance methods ...


    private SerialDriver() {
        super(PortType.RS232);
    }

    @Override
    public ImmutableList<PortInfo> listPorts() {
        return listPorts2();
    }

    @Override
    public NativeSerialPort openPort(String deviceName, PortType type, String remoteId, int baudRate) throws InUseException, NotFoundException {
        // Unsupported port types give null rather than an exception.
        if (!supports(type)) {
            return null;
        } else {
            PlatformInfo info = PlatformInfo.getCurrent();
            // On macOS a bare name such as "usbserial-A1" is expanded to "/dev/tty.usbserial-A1"
            // before opening.
            if (info.getOsType().isMacOs() && !deviceName.startsWith("/dev/")) {
                deviceName = "/dev/tty." + deviceName;
            }
            return new NativeSerialPort(deviceName, remoteId, baudRate);
        }
    }


}
