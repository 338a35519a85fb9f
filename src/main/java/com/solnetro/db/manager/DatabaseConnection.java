package com.solnetro.db.manager;

import java.io.PrintStream;
import java.util.Properties;

/**
 * This class contains overall definitions which are required for making database connection.
 * <p>It have methods for setting username,password for creating connections, database url, driver class.</p>
 * <p>Also have the method for printing the database connection details to display on the console screen/log file</p>
 */
public class DatabaseConnection {

    /**
     * This is final, so the driver can only be given through a constructor. The no-arg constructor
     * leaves it null for good.
     */
    private final String m_driverClassName;
    private String m_databaseURL;
    /**
     * This stays null until a non-null user name or password is set. It holds only the "user" and
     * "password" keys.
     */
    private Properties info;
    private boolean m_isDefault;
    /**
     * The value is -1 until an id is passed in or set.
     */
    private long m_id;

    /**
     * Constructor creating a connection definition without driver and url
     */
    public DatabaseConnection() {
        super();
        m_driverClassName = null;
        m_databaseURL = null;
        info = null;
        m_isDefault = false;
        m_id = -1;
    }

    /**
     * Constructor for initializing the Database driver and url
     * @param driverClassName Driver name class
     * @param databaseURL Databse connection URL
     */
    public DatabaseConnection(String driverClassName, String databaseURL) {
        m_driverClassName = driverClassName;
        m_databaseURL = databaseURL;
        info = null;
        m_isDefault = false;
        m_id = -1;
    }

    /**
     * Constructor for initializing the Database driver, url, username, password
     * @param driverClassName Driver name class
     * @param databaseURL Databse connection URL
     * @param userName Database user name 
     * @param password Database password of user name
     */
    public DatabaseConnection(String driverClassName, String databaseURL, String userName, String password) {
        this(driverClassName, databaseURL);
        setUserName(userName);
        setPassword(password);
    }

    /**
     * Constructor for initializing the Database driver, url, username, password
     * @param driverClassName Driver name class
     * @param databaseURL Databse connection URL
     * @param userName Database user name
     * @param password Database password of user name
     * @param isDefault DB is default connection
     */
    public DatabaseConnection(String driverClassName, String databaseURL, String userName, String password, boolean isDefault) {
        this(driverClassName, databaseURL, userName, password);
        m_isDefault = isDefault;
    }

    /**
     * Constructor for initializing the Database driver, url, username, password
     * @param driverClassName Driver name class
     * @param databaseURL Databse connection URL
     * @param userName Database user name
     * @param password Database password of user name
     * @param isDefault DB is default connection
     * @param m_id DB ID
     */
    public DatabaseConnection(String driverClassName, String databaseURL, String userName, String password, boolean isDefault, long m_id) {
        this(driverClassName, databaseURL, userName, password, isDefault);
        this.m_id = m_id;
    }

    /**
     * Method used for setting the user name which through the connection is needed to establish with the DB
     * @param userName the Database user name
     */
    public void setUserName(String userName) {
        // A null name is ignored, so passing null never clears a user that was set earlier.
        if (userName != null) {
            if (info == null) {
                info = new Properties();
            }
            info.setProperty("user", userName);
        }
    }

    /**
     * Method used for setting the database connection id
     * @param id the database connection id
     */
    public void setID(long id) {
        m_id = id;
    }

    /**
     * Method used to retreives the Database connection id assigned
     * @return DB connection id
     */
    public long getID() {
        return m_id;
    }

    /**
     * Method used to get the Database connection username
     * @return DB user name or null
     */
    public String getUserName() {
        return (info == null ? null : info.getProperty("user"));
    }

    /**
     * Method used for setting the Database connection password
     * @param password the password of username for database connection
     */
    public void setPassword(String password) {
        // A null password is ignored, so passing null never clears a password that was set
        // earlier.
        if (password != null) {
            if (info == null) {
                info = new Properties();
            }
            info.setProperty("password", password);
        }
    }

    /**
     * Method used for getting the Database connection password
     * @return password of username for database connection
     */
    public String getPassword() {
        return (info == null ? null : info.getProperty("password"));
    }

    /**
     * Method for setting the default Database connection.
     * @param isDefault default DB by boolean
     */
    public void setDefaultDatabase(boolean isDefault) {
        m_isDefault = isDefault;
    }

    /**
     * Method used to check the data is default database or not
     * @return boolean: If DB is default DB it true else false
     */
    public boolean isDefaultDatabase() {
        return m_isDefault;
    }

    /**
     * Method used to check equality of url, driver, user name and password
     * @param other other database connection
     * @return boolean DB is equal or not
     */
    @Override
    public boolean equals(Object other) {
        // The id and the default flag are not compared. Two entries that differ only in those are
        // equal.
        if (!(other instanceof DatabaseConnection)) {
            return false;
        }

        DatabaseConnection otherDatabase = (DatabaseConnection) other;
        // This dereferences this object's URL and driver, so both must be non-null before equals
        // is called.
        if (!m_databaseURL.equals(otherDatabase.m_databaseURL)) {
            return false;
        }

        if (!m_driverClassName.equals(otherDatabase.m_driverClassName)) {
            return false;
        }

        if ((info == null) && (otherDatabase.info != null)) {
            return false;
        }
        if ((info != null) && (otherDatabase.info == null)) {
            return false;
        }
        // When neither side has user info, URL and driver alone decide equality.
        if (info == null) {
            return true;
        }

        String user1 = info.getProperty("user");
        String user2 = otherDatabase.info.getProperty("user");

        // The user and password checks treat null as its own value. For example, user "a" with no
        // password does not equal user "a" with password "p".
        if ((user1 == null) && (user2 != null)) {
            return false;
        }
        if ((user1 != null) && (user2 == null)) {
            return false;
        }
        if ((user1 != null) && !user1.equals(user2)) {
            return false;
        }

        String password1 = info.getProperty("password");
        String password2 = otherDatabase.info.getProperty("password");

        if ((password1 == null) && (password2 != null)) {
            return false;
        }
        if ((password1 != null) && (password2 == null)) {
            return false;
        }
        if ((password1 != null) && !password1.equals(password2)) {
            return false;
        }

        return true;
    }//end of equals method

    /**
     * Method used to set the database connection url
     * @param databaseURL the url of database
     */
    public void setDatabaseURL(String databaseURL) {
        m_databaseURL = databaseURL;
    }

    /**
     * Method used to get the database connection URL
     * @return DB URL
     */
    public String getDatabaseURL() {
        return m_databaseURL;
    }

    /**
     * Method useds to get the database connection driver class name
     * @return Driver class name
     */
    public String getDriverClassName() {
        return m_driverClassName;
    }

    /**
     * Method returns the instance which has the details of user name and password for the Database connection through which connection have to establish with DB
     * @return Database information user name and password
     */
    public Properties getUserInfo() {
        // This returns the Properties object held here, so changes to it alter this connection's
        // user and password.
        return info;
    }

    /**
     * UI Method used to display the console message of database connection.
     * The password is masked.
     * @param out
     */
    public void print(PrintStream out) {
        out.println("ID=" + m_id);
        out.println("DRIVER CLASS NAME=" + m_driverClassName);
        out.println("DATABASE URL=" + m_databaseURL);
        out.println("IS DEFAULT=" + m_isDefault);
        // User lines are printed only once a user or password has been set. A set password prints
        // as "****", and an unset one prints as "null".
        if (info != null) {
            out.println("USER NAME=" + info.getProperty("user"));
            out.println("PASSWORD=" + (info.getProperty("password") == null ? null : "****"));
        }
    }
}
