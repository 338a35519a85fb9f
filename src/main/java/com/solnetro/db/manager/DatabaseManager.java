package com.solnetro.db.manager;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * DatabaseManager this class is have to use across the application.
 */
public abstract class DatabaseManager {

    /**
     * CommonCode builds its class loader from these two values, so changing either changes how the
     * implementation class is loaded.
     */
    public static final String APPLICATION_NAME = "DatabaseManager";
    public static final String VERSION = "1.3";
    private static volatile DatabaseManager instance = null;

    /**
     * The first check takes no lock. Creation goes through the synchronized method, which checks
     * again.
     */
    public static DatabaseManager getInstance() {
        if (instance == null) {
            createDatabaseManager();
        }
        return instance;
    }

    private static synchronized void createDatabaseManager() {
        if (instance == null) {
            // This always creates a DBManagerImpl, which starts its background thread. The
            // subclasses' own getInstance methods keep separate singletons.
            instance = new DBManagerImpl();
        }
    }

    /**
     * The method return the database connection from connected collection pool.
     *
     * @return connection object
     * @throws SQLException throw if connection not available
     */
    public abstract Connection getConnection() throws SQLException;

    /**
     * The method is returned the database connection to database manager. so connection available for another thread.
     *
     * @param conn connection object
     */
    public abstract void freeConnection(Connection conn);

    /**
     * The method is returned the incremented sequence id based on input table name.
     *
     * @param tableName table name in DB
     * @return next sequence id
     * @throws Exception throws if an error occurs
     */
    public abstract long getNextSequenceId(String tableName) throws Exception;

    /**
     * The method is returned the database URL.
     *
     * @return database URL as String
     */
    public abstract String getDatabaseURL();

    /**
     * This is not Object.finalize, so it is never called by garbage collection, only explicitly.
     */
    protected abstract void finalized();

    /**
     * To execute an sql file in DB manager
     *
     * @param fileName SQL filename
     * @throws Exception if the execution fails
     */
    public abstract void executeFile(String fileName) throws Exception;
}
