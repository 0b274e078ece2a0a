/*
 * Builds and runs one layout workspace on top of a connection made from ConnectionSettings, and
 * keeps the project file that is currently selected. Construction reads the license file into a
 * capabilities loader, opens a client, master or server connection, and falls back to an empty
 * session when none is made. That connection supplies the editor and feeds the item tracker model.
 * Loading parses project XML with SAX into a version that becomes the selection. Saving renders
 * the workspace as UTF-8 XML in memory, moves the old file to a backup and then writes. Messages
 * go to the listener, or to standard output and error when it is null.
 */
package app.main.layout.connection;

import app.archive.ProjectFile;
import app.archive.ProjectReader;
import app.archive.ProjectWriter;
import app.archive.ReleaseInfo;
import app.archive.Version;
import app.collect.immutable.Messages;
import app.collect.immutable.PlatformInfo;
import app.collect.immutable.Status;
import app.xml.PrettyXmlWriter;
import app.io.FilePath;
import app.io.FileUtils;
import app.board.item.ItemTracker;
import app.board.item.Model;
import app.capability.Capabilities;
import app.capability.CapabilitiesFileLoader;
import app.layout.model2.ConnectionType;
import app.layout.model2.ControlRole;
import app.layout.model2.EventExecutor;
import app.layout.model2.LayoutEditor;
import app.layout.model2.Workspace;
import app.signal.ComponentProvider;
import app.signal.Connection;
import app.signal.SessionController;
import app.layout.xml.ControlXmlReader;
import app.layout.xml.ControlXmlWriter;
import app.layout.xml.LayoutLoadException;
import app.layout.xml.TrainControlParser;
import app.layout.xml.VersionParser;
import app.license.LicenseStatus;
import preferences.PreferenceManager;
import app.text.TextEncoding;
import nl.gallafen.communication.serial.PortLibraries;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public final class ConnectionManager implements Workspace {

    private static final Logger logger = Logger.getLogger(ConnectionManager.class.getName());

    private final LayoutEditor editor;
    private final PreferenceManager environment;
    private final ConnectionListener listener;
    /**
     * License status read once from the loader during construction; it does not follow later
     * changes to the license file.
     */
    private final LicenseStatus scheduler;
    private final CapabilitiesFileLoader context;
    /**
     * Transport-level manager from another package that is given this workspace; it is stopped in
     * shutdown before the editor is closed.
     */
    private final app.net.transport.ConnectionManager observer;
    private final Model model;
    /**
     * Selected project: EMPTY at start, replaced after a successful load or saveAs, and reset to
     * EMPTY by clear. It is read and written only through synchronized methods.
     */
    private ProjectFile document = ProjectFile.EMPTY;

    /**
     * The listener is assigned first because createConnection can already call showError, which
     * reads it. The loader must exist before createConnection because the connection's role
     * depends on its capabilities. The observer is created last because it receives this instance.
     */
    private ConnectionManager(PreferenceManager env, ConnectionSettings settings,
            ConnectionListener listener) {
        this.listener = listener;
        environment = env;
        context = new CapabilitiesFileLoader(env.getLicenseFile());
        scheduler = context.getLicenseStatus();
        ComponentProvider connect = createConnection(settings, context.getCapabilities());
        editor = connect.getAuxiliary();
        model = new ItemTracker(connect);
        observer = new app.net.transport.ConnectionManager(this);
    }

    /**
     * The version stored in the existing file chooses the backup name. mkdir creates only the
     * final directory level, so a missing grandparent makes it fail. The file is moved rather than
     * copied, which leaves its path free for the new write. On failure only an error is shown, and
     * the caller's save still goes ahead.
     */
    private void writeBackup(ProjectFile file) {
        Version version = VersionParser.readVersion(file);
        File target = file.backupFile(version);
        File parent = target.getParentFile();
        String message;
        if (parent.exists() || parent.mkdir()) {
            try {
                FileUtils.move(file.getFile(), target);
                if (logger.isLoggable(Level.CONFIG)) {
                    logger.config("Backup file written: " + target.getPath());
                }
                return;
            } catch (IOException ex) {
                message = Messages.translateFormat("main.error.save.backup", target.getPath());
            }
        } else {
            message = Messages.translateFormat("main.error.create.backup.dir", parent.getPath());
        }
        showError(message);
    }

    /**
     * Empties the model before the selection goes back to EMPTY.
     */
    private void resetDocument() {
        model.clear();
        setDocument(ProjectFile.EMPTY);
    }

    public static ConnectionManager create(PreferenceManager env, ConnectionSettings settings, ConnectionListener listener) {
        return new ConnectionManager(env, settings, listener);
    }

    /**
     * Preferences are keyed by this class's fully qualified name.
     */
    public static ConnectionManager createDefault(ConnectionSettings settings, ConnectionListener listener) {
        PreferenceManager env = PreferenceManager.forApplication(ConnectionManager.class.getName());
        return ConnectionManager.create(env, settings, listener);
    }

    /**
     * The result is never null: if the mode makes no connection, the port is 0 or below, the
     * capabilities are not networked for SERVER, or an attempt throws, an empty session is used
     * instead. A non-positive port skips the attempt with no error shown. Only a thrown
     * IOException produces a translated error message. Example: CLIENT with port 0 gives an empty
     * session and no message.
     */
    private ComponentProvider createConnection(ConnectionSettings settings, Capabilities caps) {
        ComponentProvider result = null;

        if (settings != null) {
            ControlRole role;
            String failure = null;
            ConnectionType type = settings.getMode();
            int port;

            switch (type) {
                case MASTER:
                case CLIENT:
                    String host = settings.getHost();
                    port = settings.getPort();
                    if (port > 0) {
                        role = ControlRole.SLAVE;
                        // MASTER becomes a master role only with networked capabilities. For
                        // example, MASTER with null capabilities connects as SLAVE.
                        if (type.isMaster() && caps != null && caps.isNetworked()) {
                            role = ControlRole.MASTER;
                        }
                        try {
                            // 2500 is passed to Connection.connect as is; its unit is defined
                            // there.
                            result = Connection.connect(host, port, 2500, role);
                        } catch (IOException hex) {
                            logger.severe(hex.toString());
                            failure = Messages.translateFormat("network.client.connect.error",
                                    host, String.valueOf(port));
                        }
                    }
                    break;
                case SERVER:
                    if (caps != null && caps.isNetworked()) {
                        port = settings.getPort();
                        if (port > 0) {
                            try {
                                result = SessionController.openServer(port);
                            } catch (IOException hex) {
                                logger.severe(hex.toString());
                                failure = Messages.translateFormat("network.server.listen.error", String.valueOf(port));
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

            if (failure != null) {
                showError(failure);
            }
        }

        if (result == null) {
            result = SessionController.createEmpty();
        }

        LayoutEditor auxiliary = result.getAuxiliary();

        // The editor is tied to this workspace before any file from the settings is set on its
        // store.
        auxiliary.setConfig(this);

        // The file from settings is applied only when the connection has no client session. An
        // empty name is skipped, and "~" means the user home directory.
        if (settings != null && result.getClientSession() == null) {
            String file = settings.getFile();
            if (!file.isEmpty()) {
                File path;
                if ("~".equals(file)) {
                    path = PlatformInfo.getUserHomeDir();
                } else {
                    path = new File(file);
                }
                auxiliary.getStore().setFile(path);
            }
        }

        return result;
    }

    /**
     * Capabilities are detached and the observer stopped before the editor closes. A rejected
     * close is only logged. The finally block stops the process-wide EventExecutor and
     * PortLibraries even if close throws something else.
     */
    public void shutdown() {
        context.detach(editor);
        observer.shutdown();
        try {
            editor.close();
        } catch (RejectedExecutionException ignore) {
            logger.warning("Rejected: " + ignore);
        } finally {
            EventExecutor.shutdown();
            PortLibraries.shutdown();
        }
    }

    /**
     * Shows only the exception message, without the exception class name.
     */
    public void reportError(Exception e) {
        String msg = e.getMessage();
        showError(msg);
    }

    public void reportFormatted(MessageFormat format, Object... args) {
        String text = format.format(args);
        showError(text);
    }

    /**
     * Uses a non-validating SAX parser without namespace handling. The handler and the
     * TrainControlParser point at each other, and the parser builds the resulting version. The
     * reader is closed in the finally block even when parsing throws.
     */
    private Version readXml(ProjectReader doc) throws IOException, ParserConfigurationException, SAXException {
        Version train;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setValidating(false);
            SAXParser p = factory.newSAXParser();
            XMLReader reader = p.getXMLReader();
            disableFeature(reader, "http://xml.org/sax/features/external-general-entities");
            disableFeature(reader, "http://xml.org/sax/features/external-parameter-entities");
            ControlXmlReader handler = new ControlXmlReader(this);
            TrainControlParser parser = new TrainControlParser(handler, getView());
            handler.setCurrent(parser);
            reader.setContentHandler(handler);
            reader.parse(doc.toInputSource());
            train = parser.getTrain();
        } finally {
            doc.close();
        }
        return train;
    }

    // Keeps the parser from resolving external entities where it supports the feature
    private static void disableFeature(XMLReader reader, String feature) {
        try {
            reader.setFeature(feature, false);
        } catch (SAXNotRecognizedException | SAXNotSupportedException ex) {
            // parser without this feature
        }
    }

    final ConnectionListener getListener() {
        return listener;
    }

    /**
     * Same as connectWith using the root path.
     */
    public void connect() {
        connectWith(FilePath.ROOT);
    }

    public void connectWith(FilePath file) {
        // Capabilities are attached and given to the editor, and the editor is opened, before the
        // root is set. The root changes only when the summary is enabled.
        context.attach(editor);
        Capabilities capabilities = context.getCapabilities();
        editor.onCapabilities(capabilities);
        editor.open();
        if (editor.getSummary().isEnabled()) {
            editor.getStore().setKey(file);
        }
    }

    /**
     * The encoding name goes to the pretty writer, and the whole workspace is written as one
     * train-control document.
     */
    public void writeTo(Writer w, TextEncoding format) {
        PrettyXmlWriter out = new PrettyXmlWriter(w, format.getName());
        new ControlXmlWriter(out).writeTrainControl(this);
    }

    /**
     * Runs under the instance lock. Subclass catches come before their parents:
     * FileNotFoundException before IOException, and SAXParseException before SAXException. Only a
     * LayoutLoadException clears the workspace; every other failure leaves the previous selection
     * in place. On success the selection becomes the backup version of the file, built from the
     * parsed version.
     */
    private synchronized boolean loadDocument(ProjectFile file) {
        boolean result = true;
        try {
            ProjectReader doc = file.openReader(8192);
            // Images are counted before the XML is read from the same reader.
            doc.countImages();
            Version tree = readXml(doc);
            setDocument(file.toBackupVersion(tree));
        } catch (FileNotFoundException hex) {
            String msg = Messages.translateFormat("main.error.load.filenotfound", file.getFullPath());
            showError(msg);
            result = false;
        } catch (IOException hex) {
            String msg = hex.getMessage() + " : " + file.getFullPath();
            showError(msg);
            result = false;
        } catch (LayoutLoadException bad) {
            clear();
            String raw = bad.getMessage();
            String name = file.getDisplayName();
            // The exception message is used as a pattern with the display name as argument 0. For
            // example, "Cannot read {0}" with the name "yard" gives "Cannot read yard".
            MessageFormat fmt = new MessageFormat(raw);
            reportFormatted(fmt, name);
            result = false;
        } catch (SAXParseException hex) {
            String msg = "Line " + hex.getLineNumber() + " : " + hex.getMessage();
            showError(msg);
            result = false;
        } catch (SAXException hex) {
            // A wrapped cause is reported in place of the SAXException itself.
            Exception ex = hex.getException();
            if (ex != null) {
                ex.printStackTrace();
                reportError(ex);
            } else {
                reportError(hex);
            }
            result = false;
        } catch (ParserConfigurationException hex) {
            hex.printStackTrace();
            reportError(hex);
            result = false;
        }
        return result;
    }

    private synchronized void setDocument(ProjectFile jf) {
        document = jf;
    }

    /**
     * The XML is rendered in memory before anything touches the disk, so an error while rendering
     * leaves the old file unmoved. The backup is made only for non-full saves of files that are on
     * disk. A full save also writes the project after the characters. The Throwable catch turns
     * runtime errors into a false result. A failure to close is only logged and does not change
     * the result.
     */
    private boolean saveDocument(ProjectFile file, boolean full) {
        boolean result = true;
        ProjectWriter doc = null;
        try {
            // Starts with room for 65536 chars; the buffer grows when more are written.
            CharArrayWriter w = new CharArrayWriter(65536);
            writeTo(w, TextEncoding.UTF8);

            if (!full && file.isOnDisk()) {
                writeBackup(file);
            }

            doc = file.openWriter();
            doc.writeChars(w);
            if (full) {
                doc.writeProject(this);
            }
        } catch (FileNotFoundException hex) {
            showError(Messages.translateFormat("main.error.save.filenotfound", file.getFullPath()));
            result = false;
        } catch (IOException hex) {
            showError(Messages.translateFormat("main.error.save", file.getFullPath(), hex));
            result = false;
        } catch (Throwable hex) {
            showError(Messages.translateFormat("main.error.save", file.getFullPath(), hex));
            hex.printStackTrace();
            result = false;
        } finally {
            try {
                if (doc != null) {
                    doc.close();
                }
            } catch (IOException ex) {
                logger.warning("Could not close saved file: " + file.getFullPath() + "\n" + ex);
            }
        }
        return result;
    }

    /**
     * With no listener, only the status label is printed to standard output.
     */
    @Override
    public void showStatus(Status info) {
        ConnectionListener out = getListener();
        if (out != null) {
            out.showStatus(info);
        } else {
            String message = info.getLabel();
            System.out.println(message);
        }
    }

    @Override
    public void showError(String text) {
        ConnectionListener out = getListener();
        if (out != null) {
            out.showError(text);
        } else {
            System.err.println(text);
        }
    }

    /**
     * A null file returns false and leaves the selection unchanged. Runtime exceptions escaping
     * loadDocument are printed and reported instead of being thrown.
     */
    @Override
    public boolean load(ProjectFile file) {
        if (file.isNull()) {
            return false;
        }
        try {
            return loadDocument(file);
        } catch (Exception ex) {
            ex.printStackTrace();
            reportError(ex);
            return false;
        }
    }

    @Override
    public Model getModel() {
        return model;
    }

    /**
     * The editor is refreshed first, then the model and the selection are reset.
     */
    @Override
    public void clear() {
        editor.refresh();
        resetDocument();
    }

    @Override
    public final synchronized ProjectFile getSelection() {
        return document;
    }

    /**
     * The file is stamped with the current release version before saving. The selection changes
     * only when the save succeeds. The nested synchronized calls reenter the lock this method
     * already holds.
     */
    @Override
    public synchronized boolean saveAs(ProjectFile file) {
        ReleaseInfo env = getView();
        Version version = env.getVersion();
        file = file.withVersion(version);
        if (saveDocument(file, false)) {
            setDocument(file);
            return true;
        }
        return false;
    }

    @Override
    public ReleaseInfo getView() {
        return environment.getInfo();
    }

    @Override
    public boolean save() {
        // Saves the selected file through saveAs. A null selection returns false without
        // writing.
        ProjectFile file = getSelection();
        return !file.isNull() && saveAs(file);
    }

    /**
     * Returns the capabilities loader that connectWith attaches and shutdown detaches.
     */
    @Override
    public CapabilitiesFileLoader getEditor() {
        return context;
    }

    @Override
    public LayoutEditor getTool() {
        return editor;
    }
}
