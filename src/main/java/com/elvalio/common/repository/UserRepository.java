/*
 * Keeps user lookups and presence state in three tiers: a per-node Caffeine cache, Redis, and a
 * Cassandra-driver database reached through the connectors. Reads check the local cache first,
 * then Redis, then the database or the abstract DTO loaders, and copy what they find back into the
 * faster tiers. Writes go to the local cache and Redis and, for join statuses, are queued to the
 * database. getInstance builds the one shared UserRepositoryRDBMS object, whose DTO loaders,
 * presence update and IMEI checks the lookups here fall back on. Presence is a per-user status key
 * plus a per-user set of published device entries, both expiring after a caller-given time.
 */
package com.elvalio.common.repository;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.elvalio.common.cassandra.CassandraConnector;
import com.elvalio.common.redis.RedisConnector;
import com.elvalio.common.constants.redis.RedisKeySuffix;
import com.elvalio.common.constants.websocket.MessageConstants.BASIC_STATUS;
import com.elvalio.common.dto.UserDTO;
import com.elvalio.common.util.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base that holds the caching and presence logic shared by subclasses; the shown subclass
 * chosen by getInstance supplies the abstract loaders below.
 */
public abstract class UserRepository {
    /**
     * Bound to UserRepository.class rather than getClass(), so subclass instances log under the
     * base class name.
     */
    protected final Logger logger = LoggerFactory.getLogger(UserRepository.class);
    protected final RedisConnector redisConnector;
    protected final CassandraConnector scyllaDBConnector;

    // Current JVM's or App instance's singleton instance.
    private static volatile UserRepository instance;

    // Singleton method to get or create the instance.
    public static UserRepository getInstance(RedisConnector redisConnector, CassandraConnector scyllaDBConnector) {
        // Double-checked locking: the unsynchronized check keeps later calls lock-free, and the
        // volatile field makes the fully built object visible to other threads once assigned.
        if (instance == null) {
            synchronized (UserRepository.class) {
                if (instance == null) {
                    // The connectors are only used on the first successful call; later calls
                    // return the existing instance and ignore whatever arguments they pass.
                    instance = new UserRepositoryRDBMS(redisConnector, scyllaDBConnector);
                }
            }
        }
        return instance;
    }

    /**
     * These two names serve both as Redis hash names and as prefixes for otherCache keys, e.g.
     * "AccountIDByUsernameMap" + "alice" for the local entry of user alice.
     */
    protected final String REDIS_KEY_USERNAME_BY_ACCOUNT_ID = "UsernameByAccountIDMap";
    protected final String REDIS_KEY_ACCOUNT_ID_BY_USERNAME = "AccountIDByUsernameMap";

    protected Cache<String, String> usernameCache;
    protected Cache<String, String> userAccountidCache;
    protected Cache<String, String> presenceCache;
    protected Cache<String, Set<String>> onlineDevicesCache;
    protected Cache<String, Set<String>> allowedIMEICache;
    /**
     * Holds both directions of the username/account-ID mapping in one cache, kept apart by the
     * REDIS_KEY prefixes above.
     */
    protected Cache<String, String> otherCache;
    protected Cache<String, String> userJoinNotificationCache;
    /**
     * Each submitted task runs on its own new virtual thread, so there is no fixed pool size to
     * tune.
     */
    protected final ExecutorService executorService = Executors.newVirtualThreadPerTaskExecutor();

    protected UserRepository(RedisConnector redisConnector, CassandraConnector scyllaDBConnector) {
        this.redisConnector = redisConnector;
        this.scyllaDBConnector = scyllaDBConnector;

        // Account and username mappings stay local for a day after last access. Presence, device
        // sets and IMEIs stay only a minute after they are written, however often they are read,
        // so reads fall back to Redis soon after another node changes them. Join-notification
        // statuses stay five days.
        this.usernameCache = Caffeine.newBuilder()
                .maximumSize(100000)
                .expireAfterAccess(1, TimeUnit.DAYS) // Expires 1 days after last access
                .build();
        this.userAccountidCache = Caffeine.newBuilder()
                .maximumSize(100000)
                .expireAfterAccess(1, TimeUnit.DAYS) // Expires 1 days after last access
                .build();
        this.presenceCache = Caffeine.newBuilder()
                .maximumSize(100_000)
                .expireAfterWrite(1, TimeUnit.MINUTES) // Expires 1 minute after it is written
                .build();
        this.onlineDevicesCache = Caffeine.newBuilder()
                .maximumSize(50_000)
                .expireAfterWrite(1, TimeUnit.MINUTES) // Expires 1 minute after it is written
                .build();
        this.otherCache = Caffeine.newBuilder()
                .maximumSize(100000)
                .expireAfterAccess(1, TimeUnit.DAYS) // Expires 1 days after last access
                .build();
        this.allowedIMEICache = Caffeine.newBuilder()
                .maximumSize(50_000)
                .expireAfterWrite(1, TimeUnit.MINUTES) // Expires 1 minute after it is written
                .build();
        // Same expire-after-access rule as the mappings but kept five days; it holds the push and
        // email join statuses under their ":user:join:..." keys.
        this.userJoinNotificationCache = Caffeine.newBuilder()
                .maximumSize(100000)
                .expireAfterAccess(5, TimeUnit.DAYS)
                .build();
    }

    public abstract UserDTO getUserDTOByUsername(String username) throws Exception, NullPointerException;
    public abstract ArrayList<UserDTO> getUserDTOsByUsernames(String[] usernames) throws Exception, NullPointerException;
    public abstract UserDTO getUserDTOByAccountID(long accountID) throws Exception, NullPointerException;
    public abstract void updateUserPresenceInfo(UserDTO user) throws Exception;

    public abstract Set<String> getAllowedIMEIs(String username, boolean updateAllIMEIs);
    public abstract boolean isIMEIAllowed(String username, String imeiHash, boolean updateAllIMEIs);
    public abstract void reloadUserInfoFromDB(String username);
    public abstract void reloadUserInfoFromDBAsync(String username);
    /**
     * Convenience overload: loads the DTO, sets availability, device IDs (stored in the note
     * field) and publish time, then hands it to the abstract overload to persist; an unknown user
     * (null DTO) is silently skipped.
     */
    public void updateUserPresenceInfo(String username, String availabilityStatus, String deviceIDs, long lastPublishTime) throws Exception {
        UserDTO userDTO = getUserDTOByUsername(username);
        if (userDTO != null) {
            userDTO.setAvailabilityStatus(availabilityStatus);
            userDTO.setNote(deviceIDs);
            userDTO.setLastPublishTime(lastPublishTime);
            updateUserPresenceInfo(userDTO);
        }
    }

    /**
     * Returns true only when the cached or Redis status equals the online status text; a missing
     * key, any other status, or an exception caught here all give false.
     */
    public boolean isUserOnline(String username) {
        String res = BASIC_STATUS.BASIC_STATUS_OFFLINE.STATUS();
        String userPresenceBasicInfo = RedisKeySuffix.getKey(username, ":presence:basic");
        try {
            // A local hit skips Redis for up to a minute after it was written, so another node's
            // change may show here only after expiry.
            res = presenceCache.getIfPresent(userPresenceBasicInfo);
            if (res == null) {
                res = redisConnector.get(userPresenceBasicInfo);
                // Empty or missing Redis values are not cached, so the next call asks Redis again.
                if(!TextUtils.isEmpty(res)){
                    presenceCache.put(userPresenceBasicInfo, res);
                }
            }
        } catch (Exception err) {
            logger.error("", err);
        }
        return Objects.equals(res, BASIC_STATUS.BASIC_STATUS_ONLINE.STATUS());
    }

    /**
     * Updates this node's cache first, then Redis asynchronously with onlineTime as the key's
     * expiry, then adds or removes the appID entry in the published-device set to match.
     */
    public void setOnlineStatus(String username, BASIC_STATUS onlineStatus, long onlineTime, String appID) {
        String userPresenceBasicInfo = RedisKeySuffix.getKey(username, ":presence:basic");
        presenceCache.put(userPresenceBasicInfo, onlineStatus.STATUS());
        redisConnector.setWithExpirationTimeAsync(userPresenceBasicInfo, onlineStatus.STATUS(), onlineTime);

        // Every status other than online, not just offline, removes the device entry.
        if (Objects.equals(onlineStatus, BASIC_STATUS.BASIC_STATUS_ONLINE))
            addToPublishedDevices(username, appID, onlineTime);
        else {
            removePublishedDevices(username, appID);
        }
    }

    /**
     * Same as setOnlineStatus but touches only this node's caches; Redis is left alone and the
     * local entries lapse a minute after writing.
     */
    public void setOnlineStatusInCache(String username, BASIC_STATUS onlineStatus, long onlineTime, String appID) {
        String userPresenceBasicInfo = RedisKeySuffix.getKey(username, ":presence:basic");
        presenceCache.put(userPresenceBasicInfo, onlineStatus.STATUS());
        if (Objects.equals(onlineStatus, BASIC_STATUS.BASIC_STATUS_ONLINE))
            addToPublishedDevicesInCache(username, appID, onlineTime);
        else {
            removePublishedDevicesInCache(username, appID);
        }
    }

    /**
     * True when an account ID is found through any tier, including the DTO fallback; lookup errors
     * are logged and reported as false.
     */
    public boolean isValidUser(String fromUser) {
        boolean res = false;
        try {
            String fromUserAccountID = getAccountIDByUsername(fromUser);
            if (fromUserAccountID != null)
                res = true;
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
        }
        return res;
    }
    /**
     * Entries are matched by prefix, so an entry counts when it starts with imeiHash whatever
     * follows it, such as an app ID.
     */
    public boolean isUserDevicePublished(String username, String imeiHash) {
        boolean res = false;
        try {
            Set<String> userPublishedDevices = getUserPublishedDevices(username);
            for (String cachedIMEIAndAppID : userPublishedDevices) {
                if (cachedIMEIAndAppID.startsWith(imeiHash)) {
                    res = true;
                    break;
                }
            }
        } catch (Exception err) {
            logger.error("", err);
        }

        return res;
    }

    /**
     * Local set first, then the Redis set members; the Redis result is cached as returned, and
     * that same set object is what add and remove below later change in place.
     */
    public Set<String> getUserPublishedDevices(String username) {
        Set<String> res = new HashSet<>();
        String userPublishedDevices = RedisKeySuffix.getKey(username, ":presence:published_devices");
        try {
            res = onlineDevicesCache.getIfPresent(userPublishedDevices);
            if (res == null) {
                res = redisConnector.smembers(userPublishedDevices);
                if(res != null){
                    onlineDevicesCache.put(userPublishedDevices, res);
                }
            }
        } catch (Exception err) {
            logger.error("", err);
        }
        return res;
    }

    /**
     * Read-modify-write of the device set: the cached or Redis set gets the new entry and is put
     * back locally, then SADD and an expiry refresh of onlineTime go to Redis without waiting.
     */
    public void addToPublishedDevices(String fromUser, String imeiAndAppID, long onlineTime) {
        String userPublishedDevicesKey = RedisKeySuffix.getKey(fromUser, ":presence:published_devices");
        Set<String> devicesList = onlineDevicesCache.getIfPresent(userPublishedDevicesKey);
        if (devicesList == null) {
            devicesList = redisConnector.smembers(userPublishedDevicesKey);
            // With no cached set and nothing from Redis, a concurrent key set is started so later
            // in-place changes from other threads are tolerated.
            if(devicesList == null)
                devicesList = ConcurrentHashMap.newKeySet();
        }
        devicesList.add(imeiAndAppID);
        onlineDevicesCache.put(userPublishedDevicesKey, devicesList);

        redisConnector.saddAsync(userPublishedDevicesKey, imeiAndAppID);

        // Each add resets the whole set's expiry, so the set lives onlineTime after the most
        // recent device came online.
        redisConnector.addExpirationTimeToKeyAsync(userPublishedDevicesKey, onlineTime);
    }

    /**
     * On a miss this does not read Redis, so the cached set may hold only this entry until it
     * expires a minute after the write.
     */
    public void addToPublishedDevicesInCache(String fromUser, String imeiAndAppID, long onlineTime) {
        String userPublishedDevicesKey = RedisKeySuffix.getKey(fromUser, ":presence:published_devices");
        Set<String> devicesList = onlineDevicesCache.getIfPresent(userPublishedDevicesKey);
        if (devicesList == null) {
            devicesList = ConcurrentHashMap.newKeySet();
        }
        devicesList.add(imeiAndAppID);
        onlineDevicesCache.put(userPublishedDevicesKey, devicesList);
    }

    /**
     * Mirror of addToPublishedDevices: removes locally, then SREM in Redis asynchronously; the
     * Redis expiry is left unchanged.
     */
    public void removePublishedDevices(String fromUser, String imeiAndAppID) {
        String userPublishedDevicesKey = RedisKeySuffix.getKey(fromUser, ":presence:published_devices");
        Set<String> devicesList = onlineDevicesCache.getIfPresent(userPublishedDevicesKey);
        if (devicesList == null) {
            devicesList = redisConnector.smembers(userPublishedDevicesKey);
            if(devicesList == null){
                devicesList = ConcurrentHashMap.newKeySet();
            }
        }
        devicesList.remove(imeiAndAppID);
        onlineDevicesCache.put(userPublishedDevicesKey, devicesList);

        redisConnector.sremAsync(userPublishedDevicesKey, imeiAndAppID);
    }

    /**
     * Local-only removal; on a miss it caches an empty set, which hides Redis's members from
     * getUserPublishedDevices until the minute expiry.
     */
    public void removePublishedDevicesInCache(String fromUser, String imeiAndAppID) {
        String userPublishedDevicesKey = RedisKeySuffix.getKey(fromUser, ":presence:published_devices");
        Set<String> devicesList = onlineDevicesCache.getIfPresent(userPublishedDevicesKey);
        if (devicesList == null) {
            devicesList = ConcurrentHashMap.newKeySet();
        }
        devicesList.remove(imeiAndAppID);
        onlineDevicesCache.put(userPublishedDevicesKey, devicesList);
    }

    /**
     * Resolves an account ID by local cache, then the Redis hash, then getUserDTOByUsername; blank
     * or null usernames return null with no lookups.
     */
    public String getAccountIDByUsername(String username) {
        String userAccountID = null;
        if (username == null || username.isBlank()) {
            return userAccountID;
        }
        UserDTO userDTO = null;
        try {
            userAccountID = otherCache.getIfPresent(REDIS_KEY_ACCOUNT_ID_BY_USERNAME + username);
            if (userAccountID == null) {
                userAccountID = redisConnector.hget(REDIS_KEY_ACCOUNT_ID_BY_USERNAME, username);// Read data from Redis
                if(!TextUtils.isEmpty(userAccountID)){
                    otherCache.put(REDIS_KEY_ACCOUNT_ID_BY_USERNAME + username, userAccountID);
                }
            }
            // Reached only when both cache tiers miss; the ID from the DTO is returned but is not
            // written back to either cache here.
            if (userAccountID == null) {
                userDTO = getUserDTOByUsername(username);
                if (userDTO != null) {
                    userAccountID = String.valueOf(userDTO.getAccountID());
                }
            }
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
        }
        return userAccountID;
    }
    /**
     * Gives -1 when the username resolves to nothing, since Long.parseLong(null) throws
     * NumberFormatException, which is caught and logged.
     */
    public long getAccountIDByUsernameLong(String username) {
        long btcAccountID = -1;
        try {
            String usernameByAccountIDString = getAccountIDByUsername(username);
            btcAccountID = Long.parseLong(usernameByAccountIDString);
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
        }

        return btcAccountID;
    }
    /**
     * Batch form that checks only the local cache, then loads a DTO for each miss, skipping Redis;
     * the list is built in input order so index i pairs with usernames[i] until nulls are
     * stripped.
     */
    public List<String> getAccountIDByUsername(String[] usernames) {
        List<String> userAccountIDString = new ArrayList<String>();
        UserDTO userDTO = null;
        try {
            if (usernames == null || usernames.length == 0) {
                return userAccountIDString;
            }
            for (String username : usernames) {
                userAccountIDString.add(otherCache.getIfPresent(REDIS_KEY_ACCOUNT_ID_BY_USERNAME + username));
            }
            for (int i = 0; i < userAccountIDString.size(); i++) {
                String accountID = userAccountIDString.get(i);
                if (accountID == null) {
                    userDTO = getUserDTOByUsername(usernames[i]);
                    if (userDTO != null) {
                        userAccountIDString.set(i, String.valueOf(userDTO.getAccountID()));
                    }
                }
            }
            // Remove null values
            userAccountIDString.removeIf(Objects::isNull);
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
        }
        return userAccountIDString;
    }

    /**
     * Same three-tier pattern as getAccountIDByUsername in the other direction; a non-numeric ID
     * fails in Long.parseLong when both caches miss, and is logged with null returned.
     */
    public String getUsernameByAccountID(String userAccountID) {
        String username = null;
        if (userAccountID == null || userAccountID.isBlank()) {
            return username;
        }
        UserDTO userDTO = null;
        try {
            long st = System.currentTimeMillis();
            username = otherCache.getIfPresent(REDIS_KEY_USERNAME_BY_ACCOUNT_ID + userAccountID);
            if (username == null) {
                username = redisConnector.hget(REDIS_KEY_USERNAME_BY_ACCOUNT_ID, userAccountID);
                if(!TextUtils.isEmpty(username)){
                    otherCache.put(REDIS_KEY_USERNAME_BY_ACCOUNT_ID + userAccountID, username);
                }
            }
            if (username == null) {
                userDTO = getUserDTOByAccountID(Long.parseLong(userAccountID));
                if (userDTO != null) {
                    username = userDTO.getUsername();
                }
            }
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
        } finally {
            // Runs on every path, handing any DTO loaded above back through UserDTO.returnInstance
            // once its username has been read.
            UserDTO.returnInstance(userDTO);
        }

        return username;
    }
    /**
     * Batch reverse lookup with the same shape as the batch account-ID lookup: local cache only,
     * then one DTO load per miss, then nulls removed.
     */
    public List<String> getUsernameByAccountID(String[] userAccountIDs) {
        List<String> usernameByAccountIDList = new ArrayList<String>();
        try {
            if (userAccountIDs == null || userAccountIDs.length == 0) {
                return usernameByAccountIDList;
            }

            for (String accountID : userAccountIDs) {
                usernameByAccountIDList.add(otherCache.getIfPresent(REDIS_KEY_USERNAME_BY_ACCOUNT_ID + accountID));
            }

            UserDTO userDTO = null;
            for (int i = 0; i < usernameByAccountIDList.size(); i++) {
                String username = usernameByAccountIDList.get(i);
                if (username == null) {
                    // Any non-numeric ID throws here and ends the loop; the catch then returns the
                    // list as built so far, which may still hold nulls.
                    userDTO = getUserDTOByAccountID(Long.parseLong(userAccountIDs[i]));
                    if (userDTO != null) {
                        usernameByAccountIDList.set(i, userDTO.getUsername());
                    }
                }
            }

            // Remove null values
            usernameByAccountIDList.removeIf(Objects::isNull);
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
        }

        return usernameByAccountIDList;
    }

    /**
     * Writes the status to the local cache and synchronously to Redis, then queues a database
     * write; e.g. account 42 uses key "42:user:join:push:status".
     */
    public void updateUserJoinPushNotificationStatus(long userAccountID, short pushNotificationStatus) {
        try {
            String keyPushStatus = userAccountID+":user:join:push:status";
            userJoinNotificationCache.put(keyPushStatus, String.valueOf(pushNotificationStatus));
            redisConnector.set(keyPushStatus, String.valueOf(pushNotificationStatus));

            // Committing data to CassandraDB (writer) as well.
            String cql = "INSERT INTO vbPinInfo (pinAccountID, pinJoinNotificationStatus) VALUES (:pinAccountID, :status) ";
            // If the user key is same in both the places, the value will be updated instead of adding new data.

            SimpleStatement boundStatement = SimpleStatement.builder(cql)
                    .addNamedValue("status", pushNotificationStatus)
                    .addNamedValue("pinAccountID", userAccountID)
                    .build();


            // Execute asynchronously
            scyllaDBConnector.threadPoolExecutor.submit(() -> {
                // Failures of the database write happen on the connector's pool and are only
                // logged; the caller has already returned by then.
                try {
                    // Code executed asynchronously
                    scyllaDBConnector.executeSimpleStatementAsync(boundStatement);
                } catch (Exception e) {
                    logger.error("Exception in updateUserInfo: {}", boundStatement.getQuery(), e);
                }
            });
        } catch (Exception error) {
            logger.error("Error in updateUserPresenceInfo", error);
            // Errors before the submit, such as a failed Redis set, reach the caller wrapped as
            // RuntimeException.
            throw new RuntimeException(error);
        }
    }

    /**
     * Cache, then Redis, then the vbPinInfo row; database errors are not caught here and reach the
     * caller.
     */
    public short getUserJoinPushNotificationStatus(long userAccountID) {
        String userAccountIDKey = userAccountID+":user:join:push:status";
        String status = userJoinNotificationCache.getIfPresent(userAccountIDKey);
        if(status == null){
            status = redisConnector.get(userAccountIDKey);
            if(!TextUtils.isEmpty(status)){
                userJoinNotificationCache.put(userAccountIDKey, status);
            }
        }
        if (status == null) {
            String cql = "SELECT pinJoinNotificationStatus FROM vbPinInfo WHERE pinAccountID = ?";
            CqlSession session = scyllaDBConnector.getConnection();

            // The statement is prepared on each call that reaches the database, that is, whenever
            // both caches miss.
            PreparedStatement preparedStatement = session.prepare(cql);
            BoundStatement boundStatement = preparedStatement.bind(userAccountID);

            ResultSet resultSet = session.execute(boundStatement);

            Row row = resultSet.one();

            if (row != null) {
                short pinJoinNotificationStatus = row.getShort("pinJoinNotificationStatus");
                status = String.valueOf(pinJoinNotificationStatus);

            } else {
                // A missing row counts as status 0, and that default is cached in both tiers
                // below, so later calls stop querying the database.
                status = "0";
            }
            userJoinNotificationCache.put(userAccountIDKey, status);
            redisConnector.setAsync(userAccountIDKey, status);
        }

        return Short.parseShort(status);
    }

    /**
     * Same write path as the push status, except the Redis write here is asynchronous; e.g.
     * account 42 uses "42:user:join:email:status".
     */
    public void updateUserJoinWelcomeEmailStatus(long userAccountID, int  emailwelcome) {
        try {
            String keyEmailStatus = userAccountID+":user:join:email:status";
            userJoinNotificationCache.put(keyEmailStatus, String.valueOf(emailwelcome));
            redisConnector.setAsync(keyEmailStatus, String.valueOf(emailwelcome));
            // Committing data to CassandraDB (writer) as well.
            String cql = "INSERT INTO vbPinInfo (pinAccountID, pinJoinWelcomeEmailStatus) VALUES (:pinAccountID, :status) ";
            // If the user key is same in both the places, the value will be updated instead of adding new data.

            SimpleStatement boundStatement = SimpleStatement.builder(cql)
                    .addNamedValue("status", (short) emailwelcome)
                    .addNamedValue("pinAccountID", userAccountID)
                    .build();

            // Execute asynchronously
            scyllaDBConnector.threadPoolExecutor.submit(() -> {
                try {
                    // Code executed asynchronously
                    scyllaDBConnector.executeSimpleStatementAsync(boundStatement);
                } catch (Exception e) {
                    logger.error("Exception in updateUserInfo: {}", boundStatement.getQuery(), e);
                }
            });
        } catch (Exception error) {
            logger.error("Error in updateUserPresenceInfo", error);
            throw new RuntimeException(error);
        }
    }

    /**
     * Read path identical to getUserJoinPushNotificationStatus but for the welcome-email column
     * and key.
     */
    public short getUserJoinWelcomeEmailStatus(long userAccountID) {
        String userAccountIDKey = userAccountID+":user:join:email:status";
        String status = userJoinNotificationCache.getIfPresent(userAccountIDKey);
        if(status == null){
            status = redisConnector.get(userAccountIDKey);
            if(!TextUtils.isEmpty(status)){
                userJoinNotificationCache.put(userAccountIDKey, status);
            }
        }
        if (status == null) {
            String cql = "SELECT pinJoinWelcomeEmailStatus FROM vbPinInfo WHERE pinAccountID = ?";
            CqlSession session = scyllaDBConnector.getConnection();

            PreparedStatement preparedStatement = session.prepare(cql);
            BoundStatement boundStatement = preparedStatement.bind(userAccountID);

            ResultSet resultSet = session.execute(boundStatement);

            Row row = resultSet.one();

            if (row != null) {
                short pinJoinWelcomeEmailStatus = row.getShort("pinJoinWelcomeEmailStatus");
                status = String.valueOf(pinJoinWelcomeEmailStatus);

            } else {
                // As with the push status, no row means 0, cached in both tiers.
                status = "0";
            }
            userJoinNotificationCache.put(userAccountIDKey, status);
            redisConnector.setAsync(userAccountIDKey, status);
        }

        return Short.parseShort(status);
    }

    /**
     * Group membership is kept by GroupRepository, so the lookup goes through it.
     */
    public Set<String> getGroupIDListOfUser(String username) throws Exception {
        // Unlike most lookups here, errors are not caught, so the declared Exception reaches the
        // caller.
        return GroupRepository.getInstance(redisConnector, scyllaDBConnector, this).getGroupIDListOfUser(username);
    }
}
