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
public class DBManagerImpl extends DatabaseManager implements Runnable {

    public static String XML_FILE_NAME = "DatabaseConnection.xml";
    private final CommonCode commonCode;
    private final Logger logger = LoggerFactory.getLogger(DBManagerImpl.class);

    /**
     * DBManagerImpl constructor
     * It loads the connection details from the XML file, retrying up to 20 times,
     * and then starts the background thread.
     */
    public DBManagerImpl() {
        // This is outside the retry loop, so a class-loading failure here is not retried and no
        // thread is started.
        commonCode = CommonCode.getInstance();
        for (int i = 0; i < 20; i++) {
            try {
                commonCode.reload(XML_FILE_NAME);
                break;
            } catch (Throwable t) {
                logger.error(t.getMessage(), t);
                try {
                    // The wait grows by one second per failure: 0 s, 1 s … 19 s, up to 190 s in
                    // all.
                    Thread.sleep(i * 1000);
                } catch (InterruptedException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        }

        // The thread is started last, so commonCode is already assigned. Thread.start makes that
        // write visible to the new thread. Every constructor call starts another thread.
        Thread thread = new Thread(this);
        thread.setName("DBManagerImpl");
        thread.start();
    }//end of the constructor

    @Override
    public void run() {
        // The thread ends when commonCode.run returns. It inherits the daemon status of the thread
        // that constructed this object.
        commonCode.run();
    }

    /**
     * Returns the Database URL
     *
     * @return the Database url
     */
    @Override
    public synchronized String getDatabaseURL() {
        return commonCode.getDatabaseURL();
    }//end of getDatabaseURL() method

    /**
     * Returns a free database connection from the pool.
     *
     * @return the free connection object
     * @throws SQLException if a database access error occurs or connection get failed to database
     */
    @Override
    public synchronized Connection getConnection() throws SQLException {
        // Synchronized on this manager instance, so getConnection, freeConnection and the sequence
        // calls run one at a time.
        return commonCode.getConnection();
    }//end of getConnection() method

    /**
     * Gives the connection object back to the pool.
     *
     * @param conn
     */
    @Override
    public synchronized void freeConnection(Connection conn) {
        commonCode.freeConnection(conn);
    }//end of freeConnection(Connection conn)

    /*
     * Closes all the connections of the pool.
     */
    private void closeAllConnections() {
        commonCode.closeAllConnections();
    }//end of closeAllConnections() method

    /**
     * The method should perform self clean up code.
     */
    @Override
    protected void finalized() {
        // This is the only caller of the private closeAllConnections.
        this.closeAllConnections();
    }//end of finalized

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
    }//end of getNextSequenceId(String tableName) method

    /**
     * This method will return the sequence number for the corresponding table column, without buffering.
     *
     * @param tableName
     * @return sequence value
     * @throws Exception on error
     */
    public synchronized long getNextSequenceIdUnbuffered(String tableName) throws Exception {
        return commonCode.getNextSequenceIdUnbuffered(tableName);
    }//end of getNextSequenceIdUnbuffered(String tableName) method

    /**
     * <pre>
     *  To execute an sql file in DB manager
     * @param fileName SQL filename
     * @throws Exception if the execution fails
     * </pre>
     */
    @Override
    public void executeFile(String fileName) throws Exception {
        // Not synchronized, unlike the pool methods, so it can run while another thread holds this
        // manager's lock.
        commonCode.executeFile(fileName);
    }
}//end of Class
