/*
 * Keeps one set of JDBC settings and a list of idle connections, both guarded by the object's own
 * lock. reload parses the XML, closes the old idle connections, swaps in the new settings and
 * opens one connection to check them. getConnection takes the most recently freed idle connection
 * or opens a new one, and freeConnection returns a connection to the list unless the pool has been
 * closed. Sequence ids use the same pool: getNextSequenceId serves from an in-memory block per
 * table, and reserveSequence refills that block inside a row-locking transaction.
 */
package com.solnetro.db.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * JDBC connection pool behind the database managers. The XML file holds one or more
 * DatabaseConnection entries; the one marked default (else the first) is used. Sequence ids come
 * from the vbSequence table, reserved SEQUENCE_BUFFER_SIZE at a time.
 */
public class CommonCodeImpl extends CommonCode {

    private static final Logger logger = LoggerFactory.getLogger(CommonCodeImpl.class);
    /**
     * Sets the block size per refill: ids 1 to 10 come from one reservation and 11 to 20 from the
     * next. Ids left in a block when the process ends are never handed out, because the row has
     * already moved past them.
     */
    private static final int SEQUENCE_BUFFER_SIZE = 10;

    /**
     * Null until a reload succeeds; until then getConnection throws SQLException instead of
     * connecting.
     */
    private DatabaseConnection databaseConnection;
    /**
     * The head is the connection freed most recently.
     */
    private final LinkedList<Connection> freeConnections = new LinkedList<>();
    /**
     * Holds one block per table name, read and replaced only inside the synchronized
     * getNextSequenceId.
     */
    private final Map<String, SequenceDTO> sequences = new HashMap<>();
    /**
     * Set by closeAllConnections and cleared by reload, so connections freed in between are closed
     * instead of pooled.
     */
    private volatile boolean closed = false;

    /**
     * The file is looked for in the working directory first, then on the class path.
     */
    @Override
    protected void reload(String fileName) throws Exception {
        DatabaseConnection loaded = null;
        try (InputStream in = open(fileName)) {
            NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("DatabaseConnection");
            for (int i = 0; i < entries.getLength(); i++) {
                Element entry = (Element) entries.item(i);
                DatabaseConnection connection = new DatabaseConnection(text(entry, "DriverClassName"), text(entry, "DatabaseURL"),
                        text(entry, "UserName"), text(entry, "Password"), Boolean.parseBoolean(entry.getAttribute("default")));
                // getAttribute gives an empty string when the attribute is absent, so the ID is
                // set only when one is present. A non-numeric ID throws NumberFormatException and
                // aborts the reload.
                if (!entry.getAttribute("id").isEmpty()) {
                    connection.setID(Long.parseLong(entry.getAttribute("id")));
                }
                // The first entry is kept unless a default one follows. With several defaults the
                // last wins: entries A, B(default), C(default) select C.
                if (loaded == null || connection.isDefaultDatabase()) {
                    loaded = connection;
                }
            }
        }
        if (loaded == null) {
            throw new Exception("No DatabaseConnection entry in " + fileName);
        }
        // The driver class is loaded before the pool is touched. A bad class name therefore fails
        // the reload with the old settings and idle connections still in place.
        Class.forName(loaded.getDriverClassName());
        // Idle connections opened with the old settings are closed before the new settings take
        // over.
        closeAllConnections();
        synchronized (this) {
            databaseConnection = loaded;
            closed = false;
        }
        // A first connection proves the settings before the manager goes on.
        freeConnection(getConnection());
        logger.info("Database connection loaded from {}: {}", fileName, loaded.getDatabaseURL());
    }

    private static InputStream open(String fileName) throws Exception {
        File file = new File(fileName);
        if (file.isFile()) {
            return new FileInputStream(file);
        }
        InputStream in = CommonCodeImpl.class.getClassLoader().getResourceAsStream(fileName);
        if (in == null) {
            throw new Exception(fileName + " not found");
        }
        return in;
    }

    private static String text(Element entry, String tag) {
        NodeList nodes = entry.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    /**
     * The pool has no background work, so the manager thread ends at once.
     */
    @Override
    public void run() {
    }

    @Override
    public Connection getConnection() throws SQLException {
        DatabaseConnection settings;
        synchronized (this) {
            if (!freeConnections.isEmpty()) {
                return freeConnections.removeFirst();
            }
            settings = databaseConnection;
        }
        if (settings == null) {
            throw new SQLException("Database connection is not loaded");
        }
        // The new connection is opened outside the lock, so a slow connect does not hold up
        // threads taking or freeing pooled connections.
        return DriverManager.getConnection(settings.getDatabaseURL(), settings.getUserInfo());
    }

    /**
     * The connection freed last is handed out first.
     */
    @Override
    public void freeConnection(Connection conn) {
        if (conn == null) {
            return;
        }
        try {
            // Closed connections are dropped. A connection whose state cannot be read is logged
            // and dropped as well, so only open connections enter the pool.
            if (conn.isClosed()) {
                return;
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            return;
        }
        synchronized (this) {
            // After closeAllConnections a freed connection is closed here instead, so connections
            // handed out earlier do not come back into a closed pool.
            if (closed) {
                close(conn);
            } else {
                freeConnections.addFirst(conn);
            }
        }
    }

    private static void close(Connection conn) {
        try {
            conn.close();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Hands out ids from a block of SEQUENCE_BUFFER_SIZE reserved in vbSequence; a new block is
     * reserved when the current one is used up.
     */
    @Override
    public synchronized long getNextSequenceId(String tableName) throws Exception {
        SequenceDTO sequence = sequences.get(tableName);
        // A block is refilled when it is missing or used up. With currentID 11 and maxID 11, a
        // reservation starting at 21 gives currentID 21 and maxID 31.
        if (sequence == null || sequence.currentID >= sequence.maxID) {
            sequence = new SequenceDTO();
            sequence.currentID = reserveSequence(tableName, SEQUENCE_BUFFER_SIZE);
            sequence.maxID = sequence.currentID + SEQUENCE_BUFFER_SIZE;
            sequences.put(tableName, sequence);
        }
        // Returns the current id and then moves it on, so the first call after a refill returns
        // the reservation's first id.
        return sequence.currentID++;
    }

    @Override
    public long getNextSequenceIdUnbuffered(String tableName) throws Exception {
        // Reserves a single id per call, one database transaction each, with no in-memory block.
        return reserveSequence(tableName, 1);
    }

    /**
     * Moves the table's next id on by count in one transaction and returns the first id reserved.
     * A table without a row starts at 1.
     */
    private long reserveSequence(String tableName, int count) throws Exception {
        Connection conn = getConnection();
        try {
            // Auto-commit is off so that the locking read and the update commit together.
            conn.setAutoCommit(false);
            long nextID = 1;
            // FOR UPDATE locks an existing row of the table until commit, so a concurrent
            // reservation on that row waits instead of reading the same next id.
            try (PreparedStatement select = conn.prepareStatement("SELECT sqNextID FROM vbSequence WHERE sqTableName = ? FOR UPDATE")) {
                select.setString(1, tableName);
                try (ResultSet rs = select.executeQuery()) {
                    if (rs.next()) {
                        nextID = rs.getLong(1);
                    }
                }
            }
            // The upsert inserts the row for a new table or moves an existing row on. A row
            // holding 21 with count 10 is set to 31, and 21 is returned.
            try (PreparedStatement upsert = conn.prepareStatement("INSERT INTO vbSequence (sqTableName, sqNextID) VALUES (?, ?) ON DUPLICATE KEY UPDATE sqNextID = VALUES(sqNextID)")) {
                upsert.setString(1, tableName);
                upsert.setLong(2, nextID + count);
                upsert.executeUpdate();
            }
            conn.commit();
            // Auto-commit is switched back on before the connection returns to the pool.
            conn.setAutoCommit(true);
            return nextID;
        } finally {
            freeConnection(conn);
        }
    }

    @Override
    public synchronized String getDatabaseURL() {
        // Null before the first successful reload.
        return databaseConnection == null ? null : databaseConnection.getDatabaseURL();
    }

    @Override
    public synchronized void closeAllConnections() {
        // The flag is set and the idle list emptied under the lock, so no connection can be pooled
        // in between.
        closed = true;
        for (Connection connection : freeConnections) {
            close(connection);
        }
        freeConnections.clear();
    }

    /**
     * Statements end with a semicolon at the end of a line; lines starting with "--" are skipped.
     */
    @Override
    public void executeFile(String fileName) throws Exception {
        String script = new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
        StringBuilder statement = new StringBuilder();
        Connection conn = getConnection();
        try (Statement stmt = conn.createStatement()) {
            // Semicolons inside a line do not split a statement. A line that ends in a comment
            // after its semicolon does not end one either.
            for (String line : script.split("\n")) {
                if (line.trim().startsWith("--")) {
                    continue;
                }
                statement.append(line).append('\n');
                // The final semicolon is cut off before execution: "CREATE TABLE t (id INT);" runs
                // as "CREATE TABLE t (id INT)".
                if (line.trim().endsWith(";")) {
                    String sql = statement.toString().trim();
                    stmt.execute(sql.substring(0, sql.length() - 1));
                    statement.setLength(0);
                }
            }
            // Text left after the last semicolon runs as one statement, unchanged.
            if (!statement.toString().isBlank()) {
                stmt.execute(statement.toString());
            }
        } finally {
            freeConnection(conn);
        }
    }

    @Override
    protected void finalized() {
        closeAllConnections();
    }
}
