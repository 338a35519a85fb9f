/*
 * Holds the signaling switch addresses read from the vbRegistrar table in one shared instance that
 * is created on first use. The first call to getInstance builds it and loads the list at once, and
 * later reads through getSwitchAddresses reload it once the refresh interval has passed. Reading
 * and reloading are both synchronized on the instance, so a reload never overlaps a read.
 */
package com.elvalio.common.signalingCommunicator;

import com.solnetro.db.manager.DatabaseManager;

import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SignalingIPRepository {

    private static SignalingIPRepository instance = null;
    private static Logger logger = LogManager.getLogger(SignalingIPRepository.class);
    private long loadingTime;
    /**
     * One hour plus up to 999 ms of random jitter, fixed once per class load; for example,
     * Math.random() of 0.25 gives 3,600,000 + 250 = 3,600,250 ms.
     */
    private static long REFRESH_INTERVAL = 1000 * 60 * 60 + (int)(Math.random() * 1000);
    private ArrayList<InetSocketAddress> switchAddresses;

    private SignalingIPRepository() {
        this.forceReload();
    }

    /**
     * The unsynchronized null check avoids locking once the instance exists, and the synchronized
     * creator checks again so that only one instance is built.
     */
    public static SignalingIPRepository getInstance() {
        if (instance == null)
                createDestinationRepository();
            return instance;
    }

    private static synchronized void createDestinationRepository() {
        if (instance == null)
            instance = new SignalingIPRepository();
    }

    /**
     * On any database error, the previous list is kept until the next refresh; only the first load
     * keeps the rows read so far (possibly none). A null regIP throws at trim and stops reading at
     * that row.
     */
    private void reload() {
        String sql = "select regIP, regPort from vbRegistrar";
        ArrayList<InetSocketAddress> data = new ArrayList<InetSocketAddress>();
        Connection connection = null;
        Statement stmt = null;
        try {
            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();
            ResultSet resultSet = stmt.executeQuery(sql);
            while (resultSet.next()) {
                // A port outside 0 to 65535 makes the InetSocketAddress constructor throw, which
                // ends reading at that row, just as a null regIP does.
                InetSocketAddress address = new InetSocketAddress(resultSet.getString("regIP").trim(),
                        resultSet.getInt("regPort"));
                data.add(address);
            }
            resultSet.close();
        } catch (Exception ex) {
            logger.fatal("Error while getting switch addresses.", ex);
            if (this.switchAddresses != null) {
                data = this.switchAddresses;
            }
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                }
            }

            if (connection != null) {
                try {
                    DatabaseManager.getInstance().freeConnection(connection);
                } catch (Exception e) {
                }
            }
        }
        this.switchAddresses = data;
    }

    public synchronized void forceReload() {
        // The load time is set before reloading, so a failed load is not retried until the next
        // interval has passed.
        this.loadingTime = System.currentTimeMillis();
        this.reload();
    }

    public synchronized ArrayList<InetSocketAddress> getSwitchAddresses(){
        checkForReload();
        // The stored list itself is returned, not a copy, and each reload replaces it as a whole.
        return this.switchAddresses;
    }

    private void checkForReload() {
        long currentTime = System.currentTimeMillis();
        // The comparison is strictly greater than, so a read exactly at the interval boundary
        // still gets the old list.
        if (currentTime - this.loadingTime > REFRESH_INTERVAL) {
            this.loadingTime = currentTime;
            this.reload();
        }
    }
}
