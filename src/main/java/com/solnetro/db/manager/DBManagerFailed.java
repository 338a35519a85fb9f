package com.solnetro.db.manager;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This DBManager is used to get connection from DB-connection pool.
 * <P>This class also contains methods for providing and releasing DB <br>connections
 * and closing DB connection pool when request is completed.</P>
 */
public class DBManagerFailed extends DatabaseManager {

    /**
     * This is public, static and non-final, and it is read in the constructor. Changing it before
     * the first getInstance call changes which file is loaded.
     */
    public static String XML_FILE_NAME = "DatabaseConnection_Failed.xml";
    private final CommonCode commonCode;
    private final Logger logger = LoggerFactory.getLogger(DBManagerFailed.class);

    /**
     * DBMANAGER instance its set to null
     */
    private static DBManagerFailed instance = null;

    /**
     * This method will return the instance of DBManagerFailed.
     *
     * @return instance
     */
    public static DBManagerFailed getInstance() {
        // The first check takes no lock. Creation goes through the synchronized method, which
        // checks again.
        if (instance == null) {
            createDatabaseManager();
        }
        return instance;
    }

    /**
     * This method will create the instance of DBManagerFailed.
     * Synchronized on this.class
     */
    private static synchronized void createDatabaseManager() {
        // The check is repeated under the class lock because another thread may have created the
        // instance between the outer check and taking the lock.
        if (instance == null) {
            instance = new DBManagerFailed();
        }
    }

    /**
     * DBManagerFailed constructor
     * It loads the connection details from the XML file, retrying up to 20 times.
     */
    private DBManagerFailed() {
        // This is outside the retry loop, so a class-loading failure here is not retried.
        commonCode = CommonCode.getInstance();
        for (int i = 0; i < 20; i++) {
            try {
                commonCode.reload(XML_FILE_NAME);
                break;
            } catch (Throwable t) {
                logger.error(t.getMessage(), t);
                try {
                    // The wait grows by one second per failure: 0 s, 1 s, 2 s … 19 s, up to 190 s
                    // in all before giving up.
                    Thread.sleep(i * 1000);
                } catch (InterruptedException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Returns the Database URL
     *
     * @return the Database url
     */
    @Override
    public synchronized String getDatabaseURL() {
        return commonCode.getDatabaseURL();
    }

    /**
     * Returns a free database connection from the pool.
     *
     * @return the free connection object
     * @throws SQLException if a database access error occurs or connection get failed to database
     */
    @Override
    public synchronized Connection getConnection() throws SQLException {
        // Synchronized on this manager, so the pool calls made through one manager run one at a
        // time.
        return commonCode.getConnection();
    }

    /**
     * Gives the connection object back to the pool.
     *
     * @param conn
     */
    @Override
    public synchronized void freeConnection(Connection conn) {
        commonCode.freeConnection(conn);
    }

    /*
     * Closes all the connections of the pool.
     */
    private void closeAllConnections() {
        commonCode.closeAllConnections();
    }

    /**
     * The method should perform self clean up code.
     */
    @Override
    protected void finalized() {
        // This is the only caller of the private closeAllConnections.
        this.closeAllConnections();
    }

    /**
     * Executing an sql file is not supported here.
     *
     * @param fileName SQL filename
     * @throws Exception always
     */
    @Override
    public void executeFile(String fileName) throws Exception {
        // Always throws, so callers must not route SQL files through this manager.
        throw new NoSuchMethodException("This method is not implemented in DBManagerFailed");
    }

    /**
     * This method will return the sequence number for the corresponding table column.
     *
     * @param tableName
     * @return long value of next sequence id from the table.
     * @throws Exception in sql error
     */
    @Override
    public synchronized long getNextSequenceId(String tableName) throws Exception {
        return commonCode.getNextSequenceId(tableName);
    }
}
