/*
 * Stores and reads end-to-end message records across three tiers: an in-process Caffeine cache,
 * Redis entries written with a 24-hour expiry value, and the e2eMessageHistory table. Every tier
 * keys a message as destination device ID + ":e2eMessage:" + message ID. Writes reach the cache
 * and Redis before the table, so getMessageFromDB can return a message before its table write
 * finishes. getMessageFromDB tries the cache, then Redis, then the table, and fills the faster
 * tiers from whichever tier answers. Device-and-status lookups query the table directly through
 * combined columns, which updateE2eMessageStatus rebuilds before writing.
 */
package com.elvalio.common.repository;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.elvalio.common.cassandra.CassandraConnector;
import com.elvalio.common.redis.RedisConnector;
import com.elvalio.common.dto.E2EMessageDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class E2EMessageRepository {

    private static volatile E2EMessageRepository instance;
    private final Logger logger = LoggerFactory.getLogger(E2EMessageRepository.class);
    /**
     * Joins a device ID and a status into the combined column value, e.g. "dev42" and 3 give
     * "dev42_3".
     */
    public static final String UNDERSCORE = "_";
    /**
     * hour * 24 gives 86,400,000, the expiration value passed to Redis on every write.
     */
    private static final long hour = 60 * 60 * 1000;
    /**
     * These names are used to read columns from result rows, so each must match its column in
     * e2eMessageHistory.
     */
    public static final String EM_MSG_ID = "emMsgID";
    public static final String EM_SESSION_ID = "emSessionID";
    public static final String EM_GROUP_ID = "emGroupID";
    public static final String EM_FROM_USER = "emFromUser";
    public static final String EM_SRC_ACCOUNT_ID = "emSrcAccountID";
    public static final String EM_SRC_DEVICE_IMEI = "emSrcDeviceImei";
    public static final String EM_SRC_DEVICE_ID = "emSrcDeviceID";
    public static final String EM_DEST_ACCOUNT_ID = "emDestAccountID";
    public static final String EM_DEST_DEVICE_IMEI = "emDestDeviceImei";
    public static final String EM_DEST_DEVICE_ID = "emDestDeviceID";
    public static final String EM_MESSAGE = "emMessage";
    public static final String EM_STATUS = "emStatus";
    public static final String EM_TIMESTAMP = "emTimeStamp";
    public static final String EM_EDIT_COUNT = "emEditCount";
    public static final String EM_BURN_AFTER = "emBurnAfter";
    public static final String EM_RECEIVE_TIME = "emReceiveTime";
    public static final String EM_DELIVERY_TIME = "emDeliveryTime";
    public static final String EM_SEEN_TIME = "emSeenTime";
    public static final String EM_FUTURE_TIME = "emFutureTime";
    public static final String EM_LAST_MODIFICATION_TIME = "emLastModificationTime";
    public static final String EM_SRC_DEVICE_ID_AND_STATUS = "emSrcDeviceIDAndStatus";
    public static final String EM_DEST_DEVICE_ID_AND_STATUS = "emDestDeviceIDAndStatus";

    private final RedisConnector redisConnector;
    private final CassandraConnector scyllaDBConnector;
    /**
     * Holds JSON from E2EMessageDTO.toJSON under the same keys as Redis. It keeps up to 100,000
     * entries and drops an entry after one day without access.
     */
    protected Cache<String, String> messageCache;

    /**
     * Calls after the first return the existing instance and ignore their arguments.
     */
    public static E2EMessageRepository getInstance(RedisConnector redisConnector, CassandraConnector scyllaDBConnector) {
        if (instance == null) {
            synchronized (E2EMessageRepository.class) {
                if (instance == null) {
                    instance = new E2EMessageRepository(redisConnector, scyllaDBConnector);
                }
            }
        }
        return instance;
    }

    private E2EMessageRepository(RedisConnector redisConnector, CassandraConnector scyllaDBConnector) {
        this.redisConnector = redisConnector;
        this.scyllaDBConnector = scyllaDBConnector;
        this.messageCache = Caffeine.newBuilder()
                .maximumSize(100_000)
                .expireAfterAccess(1, TimeUnit.DAYS)
                .build();
    }

    /**
     * The key uses the destination device, so getMessageFromDB must be given the destination
     * device ID. The two combined device-and-status fields are stored as the caller set them; this
     * method does not compute them.
     */
    public void insertMessage(E2EMessageDTO message) {

        try {
            String data = message.toJSON();
            String key = message.getEmDestDeviceID() + ":e2eMessage:" + message.getEmMsgID();
            messageCache.put(key, data);
            redisConnector.setWithExpirationTimeAsync(key, data, hour * 24);

            CqlSession cqlSession = this.scyllaDBConnector.getConnection();

            String INSERT_QUERY = "INSERT INTO e2eMessageHistory (emMsgID, emSessionID, emGroupID, emFromUser, " +
                    "emSrcAccountID, emSrcDeviceImei, emSrcDeviceID, emDestAccountID, emDestDeviceImei, emDestDeviceID, " +
                    "emMessage, emStatus, emTimeStamp, emEditCount, emBurnAfter, emReceiveTime, emDeliveryTime, " +
                    "emSeenTime, emFutureTime, emLastModificationTime, emSrcDeviceIDAndStatus, emDestDeviceIDAndStatus) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            PreparedStatement preparedStatement = cqlSession.prepare(INSERT_QUERY);
            // Values bind by position, so their order must follow the 22 columns listed in
            // INSERT_QUERY.
            BoundStatement boundStatement = preparedStatement.bind(
                    message.getEmMsgID(),
                    message.getEmSessionID(),
                    message.getEmGroupID(),
                    message.getEmFromUser(),
                    message.getEmSrcAccountID(),
                    message.getEmSrcDeviceImei(),
                    message.getEmSrcDeviceID(),
                    message.getEmDestAccountID(),
                    message.getEmDestDeviceImei(),
                    message.getEmDestDeviceID(),
                    message.getEmMessage(),
                    message.getEmStatus(),
                    message.getEmTimeStamp(),
                    message.getEmEditCount(),
                    message.getEmBurnAfter(),
                    message.getEmReceiveTime(),
                    message.getEmDeliveryTime(),
                    message.getEmSeenTime(),
                    message.getEmFutureTime(),
                    message.getEmLastModificationTime(),
                    message.getEmSrcDeviceIDAndStatus(),
                    message.getEmDestDeviceIDAndStatus()
            );


            // executeAsync returns without waiting, so the catch below covers only the earlier
            // steps and not the outcome of the table write.
            cqlSession.executeAsync(boundStatement);
            logger.debug("insertion done to cache and db;{}", data);

        } catch (Exception ex) {
            logger.error("Error inserting message with ID " + message.getEmMsgID() + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Matches the combined column against deviceId + "_" + status. For example, ("dev42", 2, true)
     * queries emSrcDeviceIDAndStatus = "dev42_2". Returns an empty list when no rows match, and
     * null on any error.
     */
    public List<E2EMessageDTO> getMessagesByDeviceIdAndStatus(String deviceId, int status, boolean isSrcDeviceId) {
        try {
            CqlSession cqlSession = this.scyllaDBConnector.getConnection();

            String deviceIdAndStatus = deviceId + UNDERSCORE + status;
            String query;

            if (isSrcDeviceId) {

                query = "SELECT * FROM e2eMessageHistory WHERE emSrcDeviceIDAndStatus = ?";
            } else {

                query = "SELECT * FROM e2eMessageHistory WHERE emDestDeviceIDAndStatus = ?";
            }

            PreparedStatement preparedStatement = cqlSession.prepare(query);
            BoundStatement boundStatement = preparedStatement.bind(deviceIdAndStatus);

            ResultSet resultSet = cqlSession.execute(boundStatement);
            return mapResultSetToMessages(resultSet);

        } catch (Exception ex) {
            logger.error("Error retrieving messages by Device ID and status: " + ex.getMessage(), ex);
            return null;
        }
    }


    /**
     * Builds one DTO per row, copying all 22 columns through the EM_* names. Numeric fields use
     * getInt or getLong, so their column types must be int and bigint.
     */
    public List<E2EMessageDTO> mapResultSetToMessages(ResultSet resultSet) {
        List<E2EMessageDTO> messageList = new ArrayList<>();
        for (Row row : resultSet) {
            E2EMessageDTO message = E2EMessageDTO.getInstance();
            message.setEmMsgID(row.getString(EM_MSG_ID));
            message.setEmSessionID(row.getString(EM_SESSION_ID));
            message.setEmGroupID(row.getString(EM_GROUP_ID));
            message.setEmFromUser(row.getString(EM_FROM_USER));
            message.setEmSrcAccountID(row.getString(EM_SRC_ACCOUNT_ID));
            message.setEmSrcDeviceImei(row.getString(EM_SRC_DEVICE_IMEI));
            message.setEmSrcDeviceID(row.getString(EM_SRC_DEVICE_ID));
            message.setEmDestAccountID(row.getString(EM_DEST_ACCOUNT_ID));
            message.setEmDestDeviceImei(row.getString(EM_DEST_DEVICE_IMEI));
            message.setEmDestDeviceID(row.getString(EM_DEST_DEVICE_ID));
            message.setEmMessage(row.getString(EM_MESSAGE));
            message.setEmStatus(row.getInt(EM_STATUS));
            message.setEmTimeStamp(row.getLong(EM_TIMESTAMP));
            message.setEmEditCount(row.getInt(EM_EDIT_COUNT));
            message.setEmBurnAfter(row.getLong(EM_BURN_AFTER));
            message.setEmReceiveTime(row.getLong(EM_RECEIVE_TIME));
            message.setEmDeliveryTime(row.getLong(EM_DELIVERY_TIME));
            message.setEmSeenTime(row.getLong(EM_SEEN_TIME));
            message.setEmFutureTime(row.getLong(EM_FUTURE_TIME));
            message.setEmLastModificationTime(row.getLong(EM_LAST_MODIFICATION_TIME));
            message.setEmSrcDeviceIDAndStatus(row.getString(EM_SRC_DEVICE_ID_AND_STATUS));
            message.setEmDestDeviceIDAndStatus(row.getString(EM_DEST_DEVICE_ID_AND_STATUS));

            messageList.add(message);
        }
        return messageList;
    }
    /**
     * Despite its name, this checks the local cache first, then Redis. A Redis hit is copied into
     * the local cache. It returns null when the table has no row, and null on any error.
     */
    public E2EMessageDTO getMessageFromDB(String messageID, String deviceID) {
        try {
            long startTime = System.currentTimeMillis();

            String key = deviceID + ":e2eMessage:" + messageID;

            String data = messageCache.getIfPresent(key);

            if (data == null) {
                data = redisConnector.get(key);
                if (data != null) {
                    messageCache.put(key, data);
                }
            }

            // A hit in either the local cache or Redis is logged as a cache hit and parsed with
            // fromJson; the table is not read.
            if (data != null) {
                logger.info("Message found in cache: time {} ms", (System.currentTimeMillis() - startTime));
                return E2EMessageDTO.fromJson(data);
            }


            String SELECT_ON_MESSAGE_TABLE = "SELECT emMsgID, emSessionID, emGroupID, emFromUser, emSrcAccountID, emSrcDeviceImei, emSrcDeviceID, emDestAccountID, emDestDeviceImei, emDestDeviceID, emMessage, emStatus, emTimeStamp, emEditCount, emBurnAfter, emReceiveTime, emDeliveryTime, emSeenTime, emFutureTime, emLastModificationTime, emSrcDeviceIDAndStatus, emDestDeviceIDAndStatus FROM e2eMessageHistory WHERE emDestDeviceID = ? AND emMsgID = ?";

            CqlSession session = this.scyllaDBConnector.getConnection();


            String query = SELECT_ON_MESSAGE_TABLE;
            PreparedStatement preparedStatement = session.prepare(query);

            BoundStatement boundStatement = preparedStatement.bind(deviceID, messageID);

            // one() returns the first row, or null when the destination device and message ID
            // match nothing.
            Row row = session.execute(boundStatement).one();
            if (row == null) {
                return null;
            }

            E2EMessageDTO message = E2EMessageDTO.getInstance();
            message.setEmMsgID(row.getString(EM_MSG_ID));
            message.setEmSessionID(row.getString(EM_SESSION_ID));
            message.setEmGroupID(row.getString(EM_GROUP_ID));
            message.setEmFromUser(row.getString(EM_FROM_USER));
            message.setEmSrcAccountID(row.getString(EM_SRC_ACCOUNT_ID));
            message.setEmSrcDeviceImei(row.getString(EM_SRC_DEVICE_IMEI));
            message.setEmSrcDeviceID(row.getString(EM_SRC_DEVICE_ID));
            message.setEmDestAccountID(row.getString(EM_DEST_ACCOUNT_ID));
            message.setEmDestDeviceImei(row.getString(EM_DEST_DEVICE_IMEI));
            message.setEmDestDeviceID(row.getString(EM_DEST_DEVICE_ID));
            message.setEmMessage(row.getString(EM_MESSAGE));
            message.setEmStatus(row.getInt(EM_STATUS));
            message.setEmTimeStamp(row.getLong(EM_TIMESTAMP));
            message.setEmEditCount(row.getInt(EM_EDIT_COUNT));
            message.setEmBurnAfter(row.getLong(EM_BURN_AFTER));
            message.setEmReceiveTime(row.getLong(EM_RECEIVE_TIME));
            message.setEmDeliveryTime(row.getLong(EM_DELIVERY_TIME));
            message.setEmSeenTime(row.getLong(EM_SEEN_TIME));
            message.setEmFutureTime(row.getLong(EM_FUTURE_TIME));
            message.setEmLastModificationTime(row.getLong(EM_LAST_MODIFICATION_TIME));
            message.setEmSrcDeviceIDAndStatus(row.getString(EM_SRC_DEVICE_ID_AND_STATUS));
            message.setEmDestDeviceIDAndStatus(row.getString(EM_DEST_DEVICE_ID_AND_STATUS));

            // The key is rebuilt from the row, whose destination device ID and message ID equal
            // the query's values, so the faster tiers get the same key that was checked above.
            data = message.toJSON();
            key = message.getEmDestDeviceID() + ":e2eMessage:" + message.getEmMsgID();

            messageCache.put(key, data);
            redisConnector.setWithExpirationTimeAsync(key, data, hour * 24);

            logger.info("Message found in db: time {} ms", (System.currentTimeMillis() - startTime));

            return message;

        } catch (Exception ex) {
            logger.error("Error retrieving message from DB: " + ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Recomputes both combined columns from the current status; e.g. source device "dev7" with
     * status 3 becomes "dev7_3", so status lookups find the message under its new status. The
     * cache and Redis are updated before this returns, with the full JSON. The table update runs
     * later on the connector's threadPoolExecutor and writes only status, delivery time, seen time
     * and the two combined columns. The task reads the DTO when it runs, so changes the caller
     * makes afterwards can reach the table.
     */
    public void updateE2eMessageStatus(@Nonnull E2EMessageDTO e2eMessageDTO) throws Exception {
        try {

            e2eMessageDTO.setEmSrcDeviceIDAndStatus(e2eMessageDTO.getEmSrcDeviceID() + UNDERSCORE + e2eMessageDTO.getEmStatus());
            e2eMessageDTO.setEmDestDeviceIDAndStatus(e2eMessageDTO.getEmDestDeviceID() + UNDERSCORE + e2eMessageDTO.getEmStatus());

            String data = e2eMessageDTO.toJSON();
            String key = e2eMessageDTO.getEmDestDeviceID() + ":e2eMessage:" + e2eMessageDTO.getEmMsgID();

            messageCache.put(key, data);
            redisConnector.setWithExpirationTimeAsync(key, data, hour * 24);

            scyllaDBConnector.threadPoolExecutor.execute(() -> {
                try {
                    CqlSession session = this.scyllaDBConnector.getConnection();
                    String UPDATE_QUERY = "UPDATE e2eMessageHistory SET emStatus = ?, emDeliveryTime = ?, emSeenTime = ?,emSrcDeviceIdAndStatus=?,emDestDeviceIdAndStatus=?  " +
                            "WHERE emDestDeviceID = ? AND emMsgID = ?";

                    PreparedStatement preparedStatement = session.prepare(UPDATE_QUERY);

                    BoundStatement boundStatement = preparedStatement.bind(
                            e2eMessageDTO.getEmStatus(),
                            e2eMessageDTO.getEmDeliveryTime(),
                            e2eMessageDTO.getEmSeenTime(),
                            e2eMessageDTO.getEmSrcDeviceIDAndStatus(),
                            e2eMessageDTO.getEmDestDeviceIDAndStatus(),
                            e2eMessageDTO.getEmDestDeviceID(),
                            e2eMessageDTO.getEmMsgID()
                    );

                    session.execute(boundStatement);
                } catch (Exception err) {
                    // Errors in the background update are only logged; the caller has already
                    // returned.
                    logger.error(err.getMessage(), err);
                }
            });
        } catch (Exception e) {
            logger.error("Error updating message status", e);
            // The rethrow covers failures before the task is handed off: JSON building, the cache
            // and Redis calls, or the executor refusing the task.
            throw e;
        }
    }
}
