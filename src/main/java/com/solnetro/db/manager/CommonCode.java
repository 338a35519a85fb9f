package com.solnetro.db.manager;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Classloader;

/**
 * This class used for create the common code ClassLoader and database connection
 */
public abstract class CommonCode {

    /**
     * Shared by every manager, so the class is loaded only once per JVM. It is only read and
     * written inside the synchronized getInstance.
     */
    private static Class<?> loadedClass = null;

    /**
     * Return a new instance of the implementation class, loaded once through a class loader
     * for the application name and version.
     * @return CommonCode object
     */
    public synchronized static CommonCode getInstance() {
        try {
            if (loadedClass == null) {
                // APPLICATION_NAME and VERSION come from DatabaseManager, so changing those
                // constants changes what this loader is built with.
                ClassLoader classLoader = new Classloader(DatabaseManager.APPLICATION_NAME, DatabaseManager.VERSION);
                loadedClass = classLoader.loadClass("com.solnetro.db.manager.CommonCodeImpl");
            }
            // A fresh instance is made on every call, so each manager gets its own CommonCode
            // object. The cast needs the loaded class to extend this CommonCode type, or a
            // ClassCastException escapes uncaught.
            return (CommonCode) loadedClass.newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            // Checked reflection failures are rethrown unchecked. In the manager constructors this
            // call sits outside the retry loop, so such a failure aborts construction at once.
            throw new RuntimeException(e);
        }
    }

    /**
     * Reloads the connection details and initializes the connection based on input xml.
     * @param fileName XML file name
     * @throws Exception throws if an error occurs
     */
    protected abstract void reload(String fileName) throws Exception;

    /**
     * Background task run by the manager thread.
     */
    public abstract void run();

    /**
     * The method return the database connection from connected collection pool.
     * @return connection object
     * @throws SQLException throw if connection not available
     */
    public abstract Connection getConnection() throws SQLException;

    /**
     * The method is returned the database connection to database manager. so connection available for another thread.
     * @param conn connection object
     */
    public abstract void freeConnection(Connection conn);

    /**
     * The method is returned the incremented sequence id based on input table name.
     * @param tableName table name in DB
     * @return next sequence id
     * @throws Exception throws if an error occurs
     */
    public abstract long getNextSequenceId(String tableName) throws Exception;

    /**
     * The method is returned the database URL.
     * @return database URL as String
     */
    public abstract String getDatabaseURL();

    /**
     * We are closing all database connections.
     */
    public abstract void closeAllConnections();

    /**
     * The method is returned the incremented sequence id based on input table name.
     * @param tableName table name in DB
     * @return next sequence id
     * @throws Exception throws if an error occurs
     */
    public abstract long getNextSequenceIdUnbuffered(String tableName) throws Exception;

    /**
     * To execute an sql file in DB manager
     * @param fileName SQL filename
     * @throws Exception if the execution fails
     */
    public abstract void executeFile(String fileName) throws Exception;

    /**
     * This is not Object.finalize, so the JVM never calls it during garbage collection. It runs
     * only when code calls it explicitly.
     */
    protected abstract void finalized();
}
