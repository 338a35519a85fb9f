/*
 * Loads ID-to-string settings from the vbRadiusConfiguration table into one process-wide map and
 * serves them by ID, reloading when a read finds the data older than REFRESH_INTERVAL. getInstance
 * creates the single instance lazily, and its constructor performs the first load.
 * getConfigurationValue and forceReload both go through reloadConfiguration. While reading rows,
 * reloadConfiguration also copies four settings into static int fields of
 * RadiusConfigurationConstants, so other code can read them without a lookup.
 */
package com.elvalio.common.radius;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RadiusConfiguration {
    static Logger logger = LoggerFactory.getLogger(RadiusConfiguration.class);
    private static volatile RadiusConfiguration m_instance = null;
    /**
     * 60 * 1000 milliseconds, which is 60 seconds.
     */
    public static final long REFRESH_INTERVAL = 60 * 1000;

    /**
     * Reloads replace this reference rather than mutate the map, and volatile lets other threads
     * see the newest map. Keys are Long values from getLong, so lookups must use a long or Long
     * key, never an Integer.
     */
    public volatile HashMap<Long, String> map = new HashMap<Long, String>();
    /**
     * The constructor's load leaves this at 0, so the first getConfigurationValue call reloads
     * again, because currentTime - 60000 is above 0.
     */
    private long lastUpdateTime = 0;


    private RadiusConfiguration() {
        reloadConfiguration();
    }

    /**
     * Worked example: with lastUpdateTime 1,000,000, a call at 1,060,000 compares 1,000,000 >
     * 1,000,000, which is false, so it does not reload; a call at 1,060,001 reloads. The timestamp
     * is set before reloading, so a failed reload still waits a full interval before the next try.
     * Returns null for IDs that have no row.
     */
    public String getConfigurationValue( long ID ) {
        long currentTime = System.currentTimeMillis();
        if( currentTime - REFRESH_INTERVAL > lastUpdateTime ) {
            lastUpdateTime = currentTime;
            reloadConfiguration();
        }
        return map.get( ID );
    }

    /**
     * Restarts the interval clock, so the next automatic reload comes a full REFRESH_INTERVAL
     * after this call.
     */
    public void forceReload() {
        lastUpdateTime = System.currentTimeMillis();
        reloadConfiguration();
    }

    /**
     * The rows go into a new map that replaces map only once all are read, so readers never see a
     * map being filled and rows deleted from the table drop out. If a value cannot be read as an
     * int, the exception ends the loop, map stays as it was, and the failure is only logged.
     */
    private void reloadConfiguration() {
        Connection connection = null;
        Statement stmt = null;
        try {
            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();
            // Rows with configurationID of 0 or below are never loaded, so lookups of such IDs
            // return null.
            String sql = "select configurationID, configurationValue from vbRadiusConfiguration  where configurationID>0";
            ResultSet resultSet = stmt.executeQuery( sql );
            long id;
            String value;
            HashMap<Long, String> loaded = new HashMap<Long, String>();
            while( resultSet.next() ) {
                id    = resultSet.getLong( "configurationID" );
                value = resultSet.getString( "configurationValue" );
                loaded.put( id, value );
                if( id == RadiusConfigurationConstants.ENABLE_IP_SECURITY_CHECK ) {
                    // getInt(2) reads configurationValue, the second column of the select, as an
                    // int; its string form is already in loaded.
                    RadiusConfigurationConstants.ipSecurityCheckValue = resultSet.getInt( 2 );
                }
                else if( id == RadiusConfigurationConstants.ENABLE_PORTABILITY ) {
                    RadiusConfigurationConstants.portabilityEnabled = resultSet.getInt( 2 );
                }
                else if( id == RadiusConfigurationConstants.PROXY_ON_NET_CALLS ) {
                    RadiusConfigurationConstants.proxyOnNetCalls = resultSet.getInt( 2 );
                }
                else if( id == RadiusConfigurationConstants.PROXY_ON_NET_CALLS ) {
                    RadiusConfigurationConstants.proxyOnNetCalls = resultSet.getInt( 2 );
                }
                else if( id == RadiusConfigurationConstants.CONSIDER_TER_RATE_FOR_ROUTING ) {
                    RadiusConfigurationConstants.considerTerRatePlanForRouting = resultSet.getInt( 2 );
                }
            }
            resultSet.close();
            map = loaded;
        } catch( Exception ex ) {
            logger.error( "Failed to load configuration", ex );
        } finally {
            try {
                // A failure to close is swallowed so the connection is still handed back below.
                if( stmt != null ) stmt.close();
            } catch( Exception ex ) {
                //ignore
            }
            if( connection != null )
                DatabaseManager.getInstance().freeConnection( connection );
        }
    }


    /**
     * Only the first check runs without a lock, and volatile m_instance makes a fully built
     * instance visible. The first call runs the constructor's database load while it holds the
     * class lock.
     */
    public static RadiusConfiguration getInstance() {
        if( m_instance == null ) {
            createConfigurationInstance();
        }
        return m_instance;
    }
    private static synchronized void createConfigurationInstance() {

        // Checked again under the lock because two threads can both see null in getInstance; only
        // the first one creates the instance.
        if( m_instance == null ) {
            m_instance = new RadiusConfiguration();
        }
    }


}
