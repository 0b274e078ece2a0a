/*
 * Stand-in for the layout server that the Android client talks to (the server role of the desktop
 * program, which is licence-gated and not run here). This file: the small data file it serves, an
 * XML file with the server's name and version, its locos with their functions, its command
 * stations (interface) and turnouts, its blocks, train routes (their blocks in order) and trains
 * (one loco on a route), and the switchboards (the switchboards element is sent to the client as
 * it stands).
 */
package standin.server;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The layout the stand-in serves, read from its data file. */
final class LayoutData {

    /** A loco and its state, which the client's requests change. */
    static final class Loco {
        final String name;
        final String description;
        final int address;
        final int speedSteps;
        final int maxSpeed;
        final float length;
        /** Function names by index. */
        final TreeMap<Integer, String> functions = new TreeMap<>();
        float speed;
        int step;
        int direction = 1;
        /** The functions that are on, bit i for function i. */
        long functionsOn;

        /** The decoder's step count the client is given: 14, 28 or 126, by the data file's steps. */
        int decoderSteps() {
            return speedSteps <= 14 ? 14 : speedSteps <= 28 ? 28 : 126;
        }

        /** The decoder step of a speed: the nearest step of the linear speed table up to the top speed. */
        int stepOf(float speed) {
            return speed <= 0f ? 0 : speed >= maxSpeed ? decoderSteps() : Math.round(speed * decoderSteps() / maxSpeed);
        }

        Loco(Element e) {
            name = e.getAttribute("name");
            description = e.getAttribute("description");
            address = intAttribute(e, "address", 3);
            speedSteps = intAttribute(e, "steps", 128);
            maxSpeed = intAttribute(e, "max-speed", 100);
            String len = e.getAttribute("length");
            length = len.isEmpty() ? 20f : Float.parseFloat(len);
            NodeList list = e.getElementsByTagName("function");
            for (int i = 0; i < list.getLength(); i++) {
                Element f = (Element) list.item(i);
                functions.put(intAttribute(f, "index", i), f.getAttribute("name"));
            }
        }
    }

    /** A command station (interface), a turnout, a block or a train route, by name. */
    static final class Item {
        final String name;
        final String description;
        /** The turnout's kind (a SectionOptions name, e.g. LEFT); empty for the others. */
        final String type;
        /** A train route's blocks in order; empty for the others. */
        final List<String> blocks;
        /**
         * The state a client last set: a turnout's state as the client writes it (device type, 0,
         * state name), a command station's track state byte; null until then.
         */
        volatile byte[] state;

        Item(Element e) {
            name = e.getAttribute("name");
            description = e.getAttribute("description");
            type = e.getAttribute("type").toUpperCase(java.util.Locale.ROOT);
            String list = e.getAttribute("blocks").trim();
            blocks = list.isEmpty() ? List.of() : List.of(list.split("\\s+"));
        }
    }

    /** A train of one loco on a train route, and its state, which the client's requests change. */
    static final class Train {
        final String name;
        final String description;
        final String loco;
        final Item route;
        /** The top speed of the train: that of its loco. */
        final int maxSpeed;
        /** The control (VehicleControl value) and route state (RouteState value). */
        int control;
        int routeState;
        /** The blocks reserved ahead of the train, which stands in its route's first block. */
        final List<String> reserved = new ArrayList<>();

        Train(Element e, Item route, Loco lead) {
            name = e.getAttribute("name");
            description = e.getAttribute("description");
            loco = e.getAttribute("loco");
            this.route = route;
            maxSpeed = lead != null ? lead.maxSpeed : 0;
        }

        String block() {
            return route.blocks.get(0);
        }
    }

    final String name;
    final int[] version;
    final List<Loco> locos = new ArrayList<>();
    final List<Item> interfaces = new ArrayList<>();
    final List<Item> turnouts = new ArrayList<>();
    final List<Item> blocks = new ArrayList<>();
    final List<Item> routes = new ArrayList<>();
    final List<Train> trains = new ArrayList<>();
    /** The switchboards element as XML text. */
    final String switchboards;

    LayoutData(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = factory.newDocumentBuilder().parse(file);
        Element root = doc.getDocumentElement();
        name = root.getAttribute("name");
        String[] parts = root.getAttribute("version").split("\\.");
        version = new int[4];
        for (int i = 0; i < version.length; i++) {
            version[i] = i < parts.length && !parts[i].isEmpty() ? Integer.parseInt(parts[i]) : 0;
        }
        NodeList list = root.getElementsByTagName("loco");
        for (int i = 0; i < list.getLength(); i++) {
            locos.add(new Loco((Element) list.item(i)));
        }
        // Only the root's own children: the boards name their turnouts with turnout elements too.
        for (org.w3c.dom.Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "interface".equals(n.getNodeName())) {
                interfaces.add(new Item((Element) n));
            } else if (n instanceof Element && "turnout".equals(n.getNodeName())) {
                turnouts.add(new Item((Element) n));
            } else if (n instanceof Element && "block".equals(n.getNodeName())) {
                blocks.add(new Item((Element) n));
            } else if (n instanceof Element && "route".equals(n.getNodeName())) {
                routes.add(new Item((Element) n));
            }
        }
        list = root.getElementsByTagName("train");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            routes.stream().filter(r -> r.name.equals(e.getAttribute("route"))).findFirst()
                    .ifPresent(route -> trains.add(new Train(e, route, find(e.getAttribute("loco")))));
        }
        NodeList boards = root.getElementsByTagName("switchboards");
        switchboards = boards.getLength() > 0 ? toXml((Element) boards.item(0)) : "<switchboards/>";
    }

    Loco find(String locoName) {
        for (Loco loco : locos) {
            if (loco.name.equals(locoName)) {
                return loco;
            }
        }
        return null;
    }

    Train findTrain(String trainName) {
        return trains.stream().filter(t -> t.name.equals(trainName)).findFirst().orElse(null);
    }

    /** The name of the train the loco runs in, or null. */
    String trainOf(Loco loco) {
        return trains.stream().filter(t -> t.loco.equals(loco.name)).map(t -> t.name).findFirst().orElse(null);
    }

    private static int intAttribute(Element e, String attribute, int defaultValue) {
        String value = e.getAttribute(attribute);
        return value.isEmpty() ? defaultValue : (int) Float.parseFloat(value);
    }

    private static String toXml(Element e) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(e), new StreamResult(w));
        return w.toString();
    }
}
